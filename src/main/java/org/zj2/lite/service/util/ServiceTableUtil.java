/*
 * Caches ServiceTableInfo objects in two maps, one keyed by entity class and one keyed by table
 * name. Each successful lookup, by either key, registers the result in both maps. Misses are built
 * lazily from TableInfoHelper with a double-checked lock on the class monitor. A miss is cached as
 * the NONE_TABLE marker and returned as null, so TableInfoHelper is asked only once per unknown
 * key. A table that becomes known later stays null unless `addTableInfo` overwrites the entry.
 */
package org.zj2.lite.service.util;

import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServiceTableUtil {

    private static final ServiceTableInfo NONE_TABLE = new ServiceTableInfo();
    private static final Map<String, ServiceTableInfo> TABLE_INFO_MAP = Collections.synchronizedMap(new HashMap<>(256));
    private static final Map<Class<?>, ServiceTableInfo> TABLE_INFO_CACHE = Collections.synchronizedMap(new HashMap<>(256));

    /**
     * This method replaces any earlier entry for the same table name or entity type, including a
     * cached miss marker.
     */
    public synchronized static void addTableInfo(ServiceTableInfo tableInfo) {
        TABLE_INFO_MAP.put(tableInfo.getTableName(), tableInfo);
        TABLE_INFO_CACHE.put(tableInfo.getEntityType(), tableInfo);
    }

    public static ServiceTableInfo getTableInfo(Class<?> entityType) {
        ServiceTableInfo result = TABLE_INFO_CACHE.get(entityType);
        if (result == null) {
            synchronized (ServiceTableUtil.class) {
                // The map is checked again under the lock, because another thread may have filled
                // the entry while this one was waiting.
                if ((result = TABLE_INFO_CACHE.get(entityType)) == null) {
                    TableInfo info = TableInfoHelper.getTableInfo(entityType);
                    if (info == null) {
                        result = NONE_TABLE;
                        // The marker is stored only under the class that was asked for, since a
                        // missing table has no name to store it under.
                        TABLE_INFO_CACHE.put(entityType, NONE_TABLE);
                    } else {
                        result = new ServiceTableInfo(info);
                        TABLE_INFO_MAP.put(result.getTableName(), result);
                        TABLE_INFO_CACHE.put(result.getEntityType(), result);
                    }
                }
            }
        }
        return result == NONE_TABLE ? null : result;
    }

    public static ServiceTableInfo getTableInfo(String tableName) {
        ServiceTableInfo result = TABLE_INFO_MAP.get(tableName);
        if (result == null) {
            synchronized (ServiceTableUtil.class) {
                if ((result = TABLE_INFO_MAP.get(tableName)) == null) {
                    TableInfo info = TableInfoHelper.getTableInfo(tableName);
                    if (info == null) {
                        result = NONE_TABLE;
                        // The marker is stored only under the requested name, so a later lookup by
                        // entity class still asks TableInfoHelper.
                        TABLE_INFO_MAP.put(tableName, NONE_TABLE);
                    } else {
                        result = new ServiceTableInfo(info);
                        TABLE_INFO_MAP.put(result.getTableName(), result);
                        TABLE_INFO_CACHE.put(result.getEntityType(), result);
                    }
                }
            }
        }
        return result == NONE_TABLE ? null : result;
    }

}
