package org.zj2.lite.common.util;

import java.beans.PropertyDescriptor;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;
import org.zj2.lite.common.util.bean.BeanPropertyDescriptor;

public class PropertyUtil {

    // null where the class has no such property; chained setters count as setters
    public static BeanPropertyDescriptor getPropertyDescriptor(Class<?> type, String propertyName) {
        PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(type, propertyName);
        return descriptor == null ? null : new BeanPropertyDescriptor(descriptor);
    }

    public static Object getProperty(Object bean, String propertyName) {
        BeanPropertyDescriptor descriptor = getPropertyDescriptor(bean.getClass(), propertyName);
        return descriptor == null ? null : descriptor.read(bean);
    }

    // does nothing where the property is missing or the value does not fit its type
    public static void setProperty(Object bean, String propertyName, Object value) {
        BeanPropertyDescriptor descriptor = getPropertyDescriptor(bean.getClass(), propertyName);
        if (descriptor != null && ClassUtils.isAssignableValue(descriptor.propertyType(), value)) {
            descriptor.write(bean, value);
        }
    }
}
