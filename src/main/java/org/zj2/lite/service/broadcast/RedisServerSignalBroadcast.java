/*
 * Publishes server signals as JSON strings on a Redis pub/sub channel and subscribes to that same
 * channel. Every instance sharing the Redis server therefore receives each broadcast, including
 * the sender itself. Incoming message bodies are parsed back into ServerSignal and passed to
 * handleSignal.
 */
package org.zj2.lite.service.broadcast;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisServerSignalBroadcast extends AbstractServerSignalBroadcast{

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Runs once after injection and subscribes using the channel name current at that moment, so
     * set the channel before this runs. Without a template, nothing is subscribed or published.
     */
    @PostConstruct
    protected void init(){
        if(redisTemplate != null) {
            RedisConnection conn = redisTemplate.getRequiredConnectionFactory().getConnection();
            conn.subscribe((Message message, byte[] bytes) -> {
                handleSignal(JSON.parseObject(message.getBody(), ServerSignal.class));
            }, broadcastChannel.getBytes(StandardCharsets.UTF_8));
        }
    }



    @Override
    public void broadcast(ServerSignal msg) {
        if(redisTemplate != null) {
            redisTemplate.convertAndSend(broadcastChannel, JSON.toJSONString(msg));
        }
    }
}
