package org.zj2.lite.common.util.bean;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

public class BeanPropertyDescriptor {

    private final PropertyDescriptor descriptor;

    public BeanPropertyDescriptor(PropertyDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public Class<?> propertyType() {
        return descriptor.getPropertyType();
    }

    // null where the property has no getter
    public Object read(Object bean) {
        Method method = descriptor.getReadMethod();
        return method == null ? null : ReflectionUtils.invokeMethod(method, bean);
    }

    // nothing is written where the property has no setter
    public void write(Object bean, Object value) {
        Method method = descriptor.getWriteMethod();
        if (method != null) {
            ReflectionUtils.invokeMethod(method, bean, value);
        }
    }
}
