/*
 * Fills entity fields that the application leaves unset: audit times and users, the tenant field,
 * delete flags, primary keys and type defaults. MyBatis-Plus calls insertFill and updateFill with
 * each entity, and their static versions write audit properties through PropertyUtil from one
 * clock reading and the current Authentication. toInsertList is a separate path that copies DTOs
 * into entities and fills only null fields by reflection, using the table's key and field
 * metadata. Both paths get the tenant property name from getTenantFieldName, which caches it in
 * shared static state.
 */
package org.zj2.lite.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.reflection.MetaObject;
import org.zj2.lite.common.util.BeanUtil;
import org.zj2.lite.common.util.DateUtil;
import org.zj2.lite.common.util.ObjUtil;
import org.zj2.lite.common.util.PropertyUtil;
import org.zj2.lite.common.util.StrUtil;
import org.zj2.lite.common.util.bean.BeanPropertyDescriptor;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.auth.Authentication;
import org.zj2.lite.service.auth.DataTenantHandler;
import org.zj2.lite.service.util.ServiceTableInfo;
import org.zj2.lite.spring.SpringBean;

final class MyMetaObjectHandler implements MetaObjectHandler {
	
	/**
	 * get() may return null when no such bean exists; getTenantFieldName then falls back to
	 * orgCode.
	 */
	private static final SpringBean<DataTenantHandler> DATA_TENANT_HANDLER_BEAN = SpringBean.of(DataTenantHandler.class);
	
	/**
	 * Camel-case tenant property name, empty until the first lookup made while a DataTenantHandler
	 * bean exists; shared by every instance and thread.
	 */
	private static String tenantName;
	
	/**
	 * Epoch-zero placeholders that setPropertyDefaultValue writes into empty date fields; each is
	 * a single instance shared by every entity it is written into.
	 */
	private static final LocalDateTime DEF_LOCAL_DATE_TIME = LocalDateTime.of(1970, 1, 1, 0, 0, 0, 0);
	private static final Date DEF_DATE = new Date(0);
	private static final java.sql.Date DEF_SQL_DATE = new java.sql.Date(0);
	private static final Timestamp DEF_SQL_TIMESTAMP = new Timestamp(0);

	/**
	 * Works on the original entity behind the MetaObject, so the same static fill logic can also
	 * be called directly on a plain object.
	 */
	@Override
	public void insertFill(MetaObject metaObject) {
		insertFill(metaObject.getOriginalObject());
	}

	@Override
	public void updateFill(MetaObject metaObject) {
		updateFill(metaObject.getOriginalObject());
	}

	/**
	 * Copies each non-null DTO into a new entityType instance, then fills its key and other unset
	 * fields; null elements are skipped, so the list can be shorter than the input. A null or
	 * empty collection gives an immutable empty list.
	 */
	static <T> List<T> toInsertList(Collection<?> dtoColl, ServiceTableInfo serviceTableInfo, Class<T> entityType) {
		if(CollectionUtils.isEmpty(dtoColl)) {
			return Collections.emptyList();
		}
		List<T> entityList = new ArrayList<>(dtoColl.size());
		TableInfo tableInfo = serviceTableInfo.getTableInfo();
		List<TableFieldInfo> fieldList = serviceTableInfo.getTableFieldInfos();
		for(Object dto : dtoColl) {
			if(dto != null) {
				T entity = BeanUtil.toBean(dto, entityType);
				entityList.add(entity);
				dealEntityKeyProperty(entity, tableInfo);
				dealEntityOtherProperties(entity, fieldList);
			}
		}
		return entityList;
	}

	/**
	 * Generates a key only when the current one is null or prints as an empty string: a String key
	 * gets IdWorker.getIdStr() and a Long or long key gets IdWorker.getId(). Any other key type,
	 * such as Integer, is left unchanged.
	 */
	private static void dealEntityKeyProperty(Object entity, TableInfo tableInfo) {
		String keyName = tableInfo.getKeyProperty();
		Object keyValue = tableInfo.getPropertyValue(entity, keyName);
		if(keyValue == null || StringUtils.isEmpty(keyValue.toString())) {
			Class<?> keyType = tableInfo.getKeyType();
			if(keyType == String.class) {
				tableInfo.setPropertyValue(entity, keyName, IdWorker.getIdStr());
			} else if(keyType == Long.class || keyType == long.class) {
				tableInfo.setPropertyValue(entity, keyName, IdWorker.getId());
			}
		}
	}
	
	private static void dealEntityOtherProperties(Object entity, List<TableFieldInfo> fieldList) {
		for(TableFieldInfo fieldInfo : fieldList) {
			dealEntityProperty(entity, fieldInfo);
		}
	}

	/**
	 * Fields that already hold a value are kept. Names are matched case-insensitively in this
	 * order; the tenant field and orgCode both take the current organization, delete flags get
	 * Integer 0, and any unmatched field gets a type default.
	 */
	private static void dealEntityProperty(Object entity, TableFieldInfo fieldInfo) {
		Field field = fieldInfo.getField();
		// FieldUtils reads primitives as boxed values, which are never null, so primitive fields
		// always count as set here.
		if(hasPropertyValue(entity, field)) {
			return;
		}
		String propertyName = fieldInfo.getProperty();
		if(StringUtils.equalsIgnoreCase(propertyName, "createTime")) {
			setPropertyDateNow(entity, field);
		} else if(StringUtils.equalsIgnoreCase(propertyName, "createUser")) {
			setPropertyValue(entity, field, StringUtils.defaultString(AuthContext.currentUserId()));
		} else if(StringUtils.equalsIgnoreCase(propertyName, "createUserName")) {
			setPropertyValue(entity, field, StringUtils.defaultString(AuthContext.currentUsername()));
		} else if(StringUtils.equalsIgnoreCase(propertyName, "updateTime")) {
			setPropertyDateNow(entity, field);
		} else if(StringUtils.equalsIgnoreCase(propertyName, "updateUser")) {
			setPropertyValue(entity, field, StringUtils.defaultString(AuthContext.currentUserId()));
		} else if(StringUtils.equalsIgnoreCase(propertyName, "updateUserName")) {
			setPropertyValue(entity, field, StringUtils.defaultString(AuthContext.currentUsername()));
		} else if(StrUtil.equalsAnyIgnoreCase(propertyName, getTenantFieldName(), "orgCode")) {
			setPropertyValue(entity, field, StringUtils.defaultString(AuthContext.currentOrganization()));
		} else if(StrUtil.equalsAnyIgnoreCase(propertyName, 
				"isDeleted","isDelete","deleted","deleteFlag")) {
			// Integer 0 lands only in fields that accept an Integer; a Boolean deleted field, for
			// example, fails the check in setPropertyValue and stays null.
			setPropertyValue(entity, field, 0);
		} else {
			setPropertyDefaultValue(entity, field);
		}
	}
	
	@SneakyThrows
	private static boolean hasPropertyValue(Object entity, Field field) {
		return FieldUtils.readField(field, entity, true) != null;
	}
	
	/**
	 * Writes only when the value's class fits the field type, so a String user id is not forced
	 * into a Long createUser field; such a field stays null.
	 */
	private static void setPropertyValue(Object entity, Field field, Object propertyValue) {
		if(ClassUtils.isAssignable(propertyValue.getClass(), field.getType())) {
			setPropertyValue0(entity, field, propertyValue);
		}
	}
	
	/**
	 * Types other than the five listed, such as String or Integer, are left untouched.
	 */
	private static void setPropertyDateNow(Object entity, Field field) {
		Class<?> type = field.getType();
		if(type == LocalDateTime.class) {
			setPropertyValue0(entity, field, LocalDateTime.now());
		} else if(type == Date.class) {
			setPropertyValue0(entity, field, new Date());
		} else if(type == java.sql.Date.class) {
			setPropertyValue0(entity, field, new java.sql.Date(System.currentTimeMillis()));
		} else if(type == Timestamp.class) {
			setPropertyValue0(entity, field, new Timestamp(System.currentTimeMillis()));
		} else if(type == long.class || type == Long.class) {
			setPropertyValue0(entity, field, System.currentTimeMillis());
		}
	}
	
	/**
	 * Types match exactly, so a field declared as HashMap or ArrayList gets nothing. Map, Set and
	 * List fields get shared immutable empty collections, while JSONObject and JSONArray fields
	 * get a new instance each time.
	 */
	private static void setPropertyDefaultValue(Object entity, Field field) {
		Class<?> type = field.getType();
		if(type == int.class || type == Integer.class) {
			setPropertyValue0(entity, field, 0);
		} else if(type == boolean.class || type == Boolean.class) {
			setPropertyValue0(entity, field, Boolean.FALSE);
		} else if(type == long.class || type == Long.class) {
			setPropertyValue0(entity, field, 0L);
		} else if(type == String.class) {
			setPropertyValue0(entity, field, "");
		} else if(type == LocalDateTime.class) {
			setPropertyValue0(entity, field, DEF_LOCAL_DATE_TIME);
		} else if(type == Date.class) {
			setPropertyValue0(entity, field, DEF_DATE);
		} else if(type == java.sql.Date.class) {
			setPropertyValue0(entity, field, DEF_SQL_DATE);
		} else if(type == Timestamp.class) {
			setPropertyValue0(entity, field, DEF_SQL_TIMESTAMP);
		} else if(type == BigDecimal.class) {
			setPropertyValue0(entity, field, BigDecimal.ZERO);
		} else if(type == JSONObject.class) {
			setPropertyValue0(entity, field, new JSONObject());
		} else if(type == JSONArray.class) {
			setPropertyValue0(entity, field, new JSONArray());
		} else if(type == Map.class) {
			setPropertyValue0(entity, field, Collections.emptyMap());
		} else if(type == Set.class) {
			setPropertyValue0(entity, field, Collections.emptySet());
		} else if(type == List.class) {
			setPropertyValue0(entity, field, Collections.emptyList());
		}
	}
	
	@SneakyThrows
	private static void setPropertyValue0(Object entity, Field field, Object value) {
		FieldUtils.writeField(field, entity, value, true);
	}
	
	/**
	 * Reads the clock once so createTime and updateTime carry the same instant. The tenant field
	 * is filled only when empty, while create and update users are set without checking their
	 * current values.
	 */
	static void insertFill(Object object) {
		LocalDateTime now = LocalDateTime.now();
		long currentTime = System.currentTimeMillis();
		Authentication authentication = AuthContext.current();
		
		String tenantFieldName = getTenantFieldName();
		if(StringUtils.isNotEmpty(tenantFieldName)) {
			if(ObjUtil.isEmpty(PropertyUtil.getProperty(object, tenantFieldName))) {
				PropertyUtil.setProperty(object, tenantFieldName, authentication.getOrganization());
			}
		}
		setTime(object, "createTime", currentTime, now);
		PropertyUtil.setProperty(object, "createUser", authentication.getUserId());
		PropertyUtil.setProperty(object, "createUserName", authentication.getUserName());
		
		setTime(object, "updateTime", currentTime, now);
		PropertyUtil.setProperty(object, "updateUser", authentication.getUserId());
		PropertyUtil.setProperty(object, "updateUserName", authentication.getUserName());
	}

	/**
	 * Returns orgCode when no DataTenantHandler bean is available, without touching the cache.
	 */
	static String getTenantFieldName() {
		DataTenantHandler dataTenantHandler = DATA_TENANT_HANDLER_BEAN.get();
		if(dataTenantHandler == null) {
			return "orgCode";
		}
		// the tenant column is converted to a camel-case property name once and cached
		String name = tenantName;
		if(StringUtils.isEmpty(name)) {
			tenantName = name = StrUtil.underlineToCamel(dataTenantHandler.getTenantColumn());
		}
		return name;
	}

	/**
	 * Clears the tenant property to null rather than filling it, then stamps update time and user;
	 * create fields are not touched.
	 */
	static void updateFill(Object object) {
		LocalDateTime now = LocalDateTime.now();
		long currentTime = System.currentTimeMillis();
		Authentication authentication = AuthContext.current();
		
		String tenantFieldName = getTenantFieldName();
		if(StringUtils.isNotEmpty(tenantFieldName)) {
			PropertyUtil.setProperty(object, tenantFieldName, null);
		}
		setTime(object, "updateTime", currentTime, now);
		PropertyUtil.setProperty(object, "updateUser", authentication.getUserId());
		PropertyUtil.setProperty(object, "updateUserName", authentication.getUserName());
	}

	/**
	 * Converts one clock reading to the property's declared type; a missing property or an
	 * unlisted type writes nothing. For an int field, 1,000,123,456 ms becomes 1,000,123 seconds.
	 */
	private static void setTime(Object object, String propertyName, long currentTime, LocalDateTime now) {
		BeanPropertyDescriptor propertyDescriptor = PropertyUtil.getPropertyDescriptor(object.getClass(), propertyName);
		if(propertyDescriptor == null) {
			return;
		}
		Class<?> propertyType = propertyDescriptor.propertyType();
		if(propertyType == long.class || propertyType == Long.class) {
			propertyDescriptor.write(object, currentTime);
		} else if(propertyType == LocalDateTime.class) {
			propertyDescriptor.write(object, now);
		} else if(propertyType == Date.class) {
			propertyDescriptor.write(object, new Date(currentTime));
		} else if(propertyType == Timestamp.class) {
			propertyDescriptor.write(object, new Timestamp(currentTime));
		} else if(propertyType == java.sql.Date.class) {
			propertyDescriptor.write(object, new java.sql.Date(currentTime));
		} else if(propertyType == int.class || propertyType == Integer.class) {
			// int properties hold epoch seconds
			propertyDescriptor.write(object, (int) (currentTime / 1000));
		} else if(propertyType == String.class) {
			propertyDescriptor.write(object, DateUtil.format(currentTime));
		}
	}

}
