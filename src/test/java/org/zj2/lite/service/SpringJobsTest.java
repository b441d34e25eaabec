package org.zj2.lite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.zj2.lite.example.ExampleApplication.user;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.zj2.lite.example.ExampleApplication;
import org.zj2.lite.example.ExampleApplication.ExampleOrder;
import org.zj2.lite.example.ExampleApplication.ExampleOrderMapper;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.auth.DataTenantHandler;
import org.zj2.lite.service.data.event.BaseEvent;
import org.zj2.lite.service.event.EventPublisher;
import org.zj2.lite.service.util.ServiceTableInfo;
import org.zj2.lite.service.util.ServiceTableUtil;
import org.zj2.lite.spring.SpringBean;

@SpringBootTest(classes = ExampleApplication.class)
class SpringJobsTest {

    @Autowired
    private ExampleOrderMapper mapper;
    @Autowired
    private EventPublisher eventPublisher;
    @Autowired
    private ExampleApplication application;

    @BeforeEach
    void signIn() {
        AuthContext.set(user("u1", "Alice", "ORG1"));
    }

    @AfterEach
    void signOut() {
        AuthContext.clear();
    }

    @Test
    void insertAndUpdateThroughTheMapperFillAuditAndTenantFields() {
        ExampleOrder order = new ExampleOrder();
        order.setName("first");
        mapper.insert(order);
        ExampleOrder row = mapper.selectById(order.getId());
        assertNotNull(row.getCreateTime());
        assertEquals(row.getCreateTime(), row.getUpdateTime());
        assertEquals(Arrays.asList("u1", "Alice", "u1", "Alice", "ORG1"), Arrays.asList(row.getCreateUser(),
                row.getCreateUserName(), row.getUpdateUser(), row.getUpdateUserName(), row.getOrgCode()));

        AuthContext.set(user("u2", "Bob", "ORG2"));
        row.setName("second");
        mapper.updateById(row);
        assertNull(row.getOrgCode());
        ExampleOrder updated = mapper.selectById(order.getId());
        assertEquals(Arrays.asList("second", "u1", "u2", "Bob", "ORG1"), Arrays.asList(updated.getName(),
                updated.getCreateUser(), updated.getUpdateUser(), updated.getUpdateUserName(), updated.getOrgCode()));
        assertEquals(row.getCreateTime(), updated.getCreateTime());
        assertNotEquals(row.getUpdateTime(), updated.getUpdateTime());
    }

    @Test
    void toInsertListMakesInsertableEntitiesFromDtos() {
        ExampleOrder set = new ExampleOrder();
        set.setName("kept");
        set.setDeleted(1);
        set.setOrgCode("OWN");
        List<ExampleOrder> entities = MyMetaObjectHandler.toInsertList(Arrays.asList(set, null, new ExampleOrder()),
                ServiceTableUtil.getTableInfo(ExampleOrder.class), ExampleOrder.class);
        assertEquals(2, entities.size());
        ExampleOrder kept = entities.get(0);
        ExampleOrder filled = entities.get(1);
        assertNotNull(kept.getId());
        assertNotEquals(kept.getId(), filled.getId());
        assertEquals(Arrays.asList("kept", 1, "OWN"), Arrays.asList(kept.getName(), kept.getDeleted(), kept.getOrgCode()));
        assertEquals(Arrays.asList("", 0, LocalDateTime.of(1970, 1, 1, 0, 0), 0, "ORG1", "u1", "Alice"),
                Arrays.asList(filled.getName(), filled.getAmount(), filled.getPayTime(), filled.getDeleted(),
                        filled.getOrgCode(), filled.getCreateUser(), filled.getUpdateUserName()));
        assertNotNull(filled.getCreateTime());
        entities.forEach(mapper::insert);
        assertEquals("kept", mapper.selectById(kept.getId()).getName());
    }

    @Test
    void theTenantIsFilledOnlyWhenEmptyOnInsertAndClearedOnUpdate() {
        TenantEntity own = new TenantEntity();
        own.setOrgCode("OWN");
        MyMetaObjectHandler.insertFill(own);
        assertEquals("OWN", own.getOrgCode());
        MyMetaObjectHandler.updateFill(own);
        assertNull(own.getOrgCode());
    }

    @Test
    void aDataTenantHandlerColumnNamesTheTenantProperty() {
        GenericApplicationContext tenantContext = new GenericApplicationContext();
        tenantContext.registerBean(DataTenantHandler.class, () -> () -> "tenant_id");
        tenantContext.refresh();
        ApplicationContext running = SpringBean.getApplicationContext();
        SpringBean.setApplicationContext(tenantContext);
        try {
            TenantEntity entity = new TenantEntity();
            MyMetaObjectHandler.insertFill(entity);
            assertEquals("ORG1", entity.getTenantId());
            assertNull(entity.getOrgCode());
            MyMetaObjectHandler.updateFill(entity);
            assertNull(entity.getTenantId());
        } finally {
            SpringBean.setApplicationContext(running);
        }
    }

    @Test
    void tableMetadataMapsPropertiesAndColumnsBothWays() {
        ServiceTableInfo info = ServiceTableUtil.getTableInfo(ExampleOrder.class);
        assertSame(info, ServiceTableUtil.getTableInfo("example_order"));
        assertEquals("create_user_name", info.fieldToColumn("createUserName"));
        assertEquals("orgCode", info.columnToField("org_code"));
        assertEquals("id", info.columnToField(info.getKeyColumn()));
        assertNull(ServiceTableUtil.getTableInfo(TenantEntity.class));
        assertNull(ServiceTableUtil.getTableInfo("no_such_table"));
    }

    @Test
    void anEventListenerReceivesThePublishedEvent() {
        BaseEvent<String> event = new BaseEvent<>();
        event.setData("created");
        eventPublisher.publish(event);
        assertSame(event, application.events.poll());
    }

    @Data
    public static class TenantEntity {
        private String tenantId;
        private String orgCode;
    }
}
