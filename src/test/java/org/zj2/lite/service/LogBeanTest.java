package org.zj2.lite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogBeanTest {

    static class OrderService extends LogBean {
    }

    @Test
    void aLogBeansLoggerIsNamedAfterItsSubclass() {
        assertEquals(OrderService.class.getName(), new OrderService().log.getName());
    }
}
