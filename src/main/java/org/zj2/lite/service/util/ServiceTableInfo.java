/*
 * Wraps a MyBatis-Plus TableInfo with two insertion-ordered maps, one from Java property names to
 * column names and one in the reverse direction. The primary key is added to both maps after the
 * regular fields, so key lookups work like any other column. The package-private no-argument
 * constructor builds the empty marker that ServiceTableUtil caches for misses; its table info and
 * maps are null.
 */
package org.zj2.lite.service.util;

import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zj2.lite.common.util.CollUtil;

public class ServiceTableInfo {

    private final TableInfo tableInfo;
    private final List<TableFieldInfo> tableFieldInfos;
    private final Map<String, String> fieldToColumnMap;
    private final Map<String, String> columnToFieldMap;

    /**
     * Only this marker has a null `tableInfo`. Methods that delegate to it or to the maps are not
     * called on it, because ServiceTableUtil returns null in its place.
     */
    ServiceTableInfo() {
        this.tableInfo = null;
        this.tableFieldInfos = CollUtil.emptyList();
        this.fieldToColumnMap = null;
        this.columnToFieldMap = null;
    }

    public ServiceTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
        this.tableFieldInfos = tableInfo.getFieldList();
        this.fieldToColumnMap = new LinkedHashMap<>();
        this.columnToFieldMap = new LinkedHashMap<>();
        // CollUtil.def covers a null field list, so a table that has only a key still gets its key
        // mapping below.
        for (TableFieldInfo e : CollUtil.def(tableInfo.getFieldList())) {
            this.fieldToColumnMap.put(e.getProperty(), e.getColumn());
            this.columnToFieldMap.put(e.getColumn(), e.getProperty());
        }
        // The key is put last. If an entity has no key property, both maps gain a null-to-null
        // entry, which LinkedHashMap allows.
        this.fieldToColumnMap.put(tableInfo.getKeyProperty(), tableInfo.getKeyColumn());
        this.columnToFieldMap.put(tableInfo.getKeyColumn(), tableInfo.getKeyProperty());
    }

    public Class<?> getEntityType() {
        return this.tableInfo.getEntityType();
    }

    public String getTableName() {
        return this.tableInfo.getTableName();
    }

    public String columnToField(String column) {
        return columnToFieldMap.get(column);
    }

    public String fieldToColumn(String fieldName) {
        return fieldToColumnMap.get(fieldName);
    }

    public boolean hasColumn(String column) {
        return columnToFieldMap.containsKey(column);
    }

    public boolean hasField(String fieldName) {
        return fieldToColumnMap.containsKey(fieldName);
    }

    public <T> T newInstance() {
        return tableInfo.newInstance();
    }

    public String getKeyColumn() {
        return tableInfo.getKeyColumn();
    }

    public String getKeyProperty() {
        return tableInfo.getKeyProperty();
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    public List<TableFieldInfo> getTableFieldInfos() {
        return tableFieldInfos;
    }

    public Map<String, String> getFieldToColumnMap() {
        return fieldToColumnMap;
    }

    public Map<String, String> getColumnToFieldMap() {
        return columnToFieldMap;
    }
}
