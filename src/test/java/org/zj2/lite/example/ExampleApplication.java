package org.zj2.lite.example;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.apache.ibatis.annotations.Mapper;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.mock.web.MockMultipartFile;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.auth.Authentication;
import org.zj2.lite.service.broadcast.RedisServerSignalBroadcast;
import org.zj2.lite.service.broadcast.ServerSignal;
import org.zj2.lite.service.broadcast.ServerSignalBroadcast;
import org.zj2.lite.service.broadcast.StandardServerSignalListener;
import org.zj2.lite.service.data.event.BaseEvent;
import org.zj2.lite.service.event.EventPublisher;
import org.zj2.lite.service.util.LockUtil;
import org.zj2.lite.service.util.MultipartFileUtil;

/**
 * A user's application with the library on its classpath; its main uses each Spring-joined job
 * once and prints a line for each. The tests boot this same class.
 */
@SpringBootApplication
public class ExampleApplication {

    public final BlockingQueue<BaseEvent<?>> events = new LinkedBlockingQueue<>();

    @Bean
    public RedisServerSignalBroadcast serverSignalBroadcast() {
        return new RedisServerSignalBroadcast();
    }

    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${spring.redis.host:localhost}") String host,
            @Value("${spring.redis.port:6379}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        return Redisson.create(config);
    }

    @Bean
    public OrderSignalListener orderSignalListener() {
        return new OrderSignalListener();
    }

    @EventListener
    public void onEvent(BaseEvent<?> event) {
        events.add(event);
    }

    public static class OrderSignalListener extends StandardServerSignalListener {

        public final BlockingQueue<ServerSignal> received = new LinkedBlockingQueue<>();

        public OrderSignalListener() {
            super("order");
        }

        @Override
        public void onSignal(ServerSignal msg) {
            received.add(msg);
        }
    }

    @Data
    public static class ExampleOrder {
        private String id;
        private String name;
        private Integer amount;
        private LocalDateTime payTime;
        private Integer deleted;
        // the tenant is written on insert and never changed by an update
        @TableField(fill = FieldFill.INSERT, updateStrategy = FieldStrategy.NEVER)
        private String orgCode;
        @TableField(fill = FieldFill.INSERT)
        private LocalDateTime createTime;
        @TableField(fill = FieldFill.INSERT)
        private String createUser;
        @TableField(fill = FieldFill.INSERT)
        private String createUserName;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        private LocalDateTime updateTime;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        private String updateUser;
        @TableField(fill = FieldFill.INSERT_UPDATE)
        private String updateUserName;
    }

    @Mapper
    public interface ExampleOrderMapper extends BaseMapper<ExampleOrder> {
    }

    public static Authentication user(String userId, String userName, String organization) {
        Authentication user = new Authentication();
        user.setUserId(userId);
        user.setUserName(userName);
        user.setOrganization(organization);
        return user;
    }

    public static ServerSignal signal(String tag) {
        ServerSignal signal = new ServerSignal();
        signal.setTag(tag);
        return signal;
    }

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            AuthContext.set(user("u1", "Alice", "ORG1"));

            context.getBean(ServerSignalBroadcast.class).broadcast(signal("ORDER_SYNC"));
            ServerSignal got = context.getBean(OrderSignalListener.class).received.poll(10, TimeUnit.SECONDS);
            System.out.println("signal: the listener got " + (got == null ? "nothing" : got.getTag()));

            ExampleOrderMapper mapper = context.getBean(ExampleOrderMapper.class);
            ExampleOrder order = new ExampleOrder();
            order.setName("first order");
            mapper.insert(order);
            System.out.println("row: " + mapper.selectById(order.getId()));

            LockUtil.execute("example", () -> System.out.println("lock: ran under " + LockUtil.getRLock("example").getName()));

            MockMultipartFile file = new MockMultipartFile("file", "example.txt", "text/plain",
                    ("example upload " + System.nanoTime()).getBytes());
            String handled = MultipartFileUtil.handle(file, f -> f.getOriginalFilename());
            try {
                MultipartFileUtil.handle(file, f -> f.getOriginalFilename());
            } catch (RuntimeException e) {
                handled += ", then refused: " + e.getMessage();
            }
            System.out.println("upload: handled " + handled);

            BaseEvent<String> event = new BaseEvent<>();
            event.setData("order " + order.getId() + " created");
            context.getBean(EventPublisher.class).publish(event);
            System.out.println("event: received " + context.getBean(ExampleApplication.class).events.poll().getData());
        } finally {
            AuthContext.clear();
        }
    }
}
