/*
 * Runs a command while holding a lock for a string key. If a RedissonClient bean is available, the
 * lock is a distributed Redisson lock named "LOCK:"+key with a lease time. Otherwise it falls back
 * to an in-process ReentrantLock taken from a shared map. Each local lock carries a reference
 * count: it is raised in `getLocalLock` before locking and lowered in `backLocalLock` after the
 * command, and the entry is removed once no thread refers to it. As a result, the map holds only
 * keys that are currently in use.
 */
package org.zj2.lite.service.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zj2.lite.common.util.StrUtil;
import org.zj2.lite.spring.SpringBean;

public class LockUtil {

    private static final Logger log = LoggerFactory.getLogger(LockUtil.class);

    private static final String LOCK_PREFIX = "LOCK:";
    /**
     * The default lease is 180000 ms (3 minutes); Redisson frees the lock after that even if the
     * command is still running.
     */
    public static final long LOCK_DURATION_TIME = 180000L;
    private static final SpringBean<RedissonClient> REDISSON_CLIENT_REF = SpringBean.of(RedissonClient.class);
    private static final Map<String, LocalLock> LOCAL_LOCK_MAP = new ConcurrentHashMap<>(1024);

    public static String getLockKey(String key) {
        return StrUtil.concat(LOCK_PREFIX, key);
    }

    public static RLock getRLock(String key) {
        RedissonClient redissonClient = getRedissonClient();
        return redissonClient == null ? null : redissonClient.getLock(getLockKey(key));
    }

    private static LocalLock getLocalLock(String key) {
        for (int i = 0; ; ++i) {
            try {
                // The increment happens inside compute, so a concurrent `backLocalLock` cannot
                // remove this entry between the lookup and the increment.
                return LOCAL_LOCK_MAP.compute(key, (k, l) -> {
                    LocalLock lock = l == null ? new LocalLock() : l;
                    lock.increase();
                    return lock;
                });
            } catch (Throwable ignored) {
                // Any failure is retried. The first 1000 retries only yield; after that each retry
                // parks for 1 ms.
                if (i < 1000) {
                    Thread.yield();
                } else {
                    LockSupport.parkNanos(1000000);
                }
            }
        }
    }

    private static void backLocalLock(String key, LocalLock lock) {
        lock.decrease();
        for (int i = 0; ; ++i) {
            try {
                // Returning null from compute removes the entry. The check runs atomically, so an
                // entry that another thread has just incremented stays in the map.
                LOCAL_LOCK_MAP.compute(key, (k, l) -> l != null && l.referenceCount == 0 ? null : l);
                break;
            } catch (Throwable ignored) {
                if (i < 1000) {
                    Thread.yield();
                } else {
                    LockSupport.parkNanos(1000000);
                }
            }
        }
    }

    public static RedissonClient getRedissonClient() {
        return REDISSON_CLIENT_REF.get();
    }

    public static void execute(String key, Runnable cmd) {
        execute(key, LOCK_DURATION_TIME, cmd);
    }

    public static void execute(String key, long duration, Runnable cmd) {
        RLock lock = getRLock(key);
        if (lock != null) {
            // The lease `duration` applies only to the Redisson path; the local lock holds until
            // the command finishes.
            executeByRLock(lock, key, duration, cmd);
        } else {
            executeByLocalLock(key, cmd);
        }
    }

    public static boolean tryExecute(String key, Runnable cmd) {
        // The default wait for the lock is 10 ms.
        return tryExecute(key, 10L, LOCK_DURATION_TIME, cmd);
    }

    public static boolean tryExecute(String key, long waitTime, Runnable cmd) {
        return tryExecute(key, waitTime, LOCK_DURATION_TIME, cmd);
    }

    public static boolean tryExecute(String key, long waitTime, long duration, Runnable cmd) {
        RLock lock = getRLock(key);
        if (lock != null) {
            return tryExecuteByRLock(lock, key, waitTime, duration, cmd);
        } else {
            return tryExecuteByLocalLock(key, waitTime, cmd);
        }
    }

    private static void executeByRLock(RLock lock, String key, long duration, Runnable cmd) {
        try {
            lock.lock(duration, TimeUnit.MILLISECONDS);
            log.info("[LOCK-execute] {}-开始执行", key);
            cmd.run();
        } catch (Throwable e) {
            log.error("[LOCK-execute] " + key + "-执行异常", e);
            // The exception is rethrown after logging; the finally block unlocks in both outcomes.
            throw e;
        } finally {
            log.info("[LOCK-execute] {}-释放锁", key);
            lock.unlock();
        }
    }

    private static boolean tryExecuteByRLock(RLock lock, String key, long waitTime, long duration, Runnable cmd) {
        boolean locked;
        try {
            // A negative wait is clamped to 0, which means one attempt with no waiting.
            locked = lock.tryLock(Math.max(waitTime, 0L), duration, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
            log.warn("[LOCK-tryExecute] {}-获取锁异常失败", key);
            // On interruption the lock may already have been acquired, so it is released if held,
            // and the interrupt flag is restored before returning false.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            Thread.currentThread().interrupt();
            return false;

        }
        if (locked) {
            log.info("[LOCK-tryExecute] {}-开始执行", key);
            try {
                cmd.run();
            } catch (Throwable e) {
                log.error("[LOCK-tryExecute] " + key + "-执行异常", e);
                throw e;
            } finally {
                log.info("[LOCK-tryExecute] {}-释放锁", key);
                lock.unlock();
            }
        } else {
            log.info("[LOCK-tryExecute] {}-获取锁失败", key);
        }
        return locked;
    }

    private static void executeByLocalLock(String key, Runnable cmd) {
        LocalLock lock = getLocalLock(key);
        try {
            lock.lock();
            cmd.run();
        } finally {
            lock.unlock();
            // The reference is handed back only after unlocking, so the entry can be removed once
            // this was its last user.
            backLocalLock(key, lock);
        }
    }

    private static boolean tryExecuteByLocalLock(String key, long waitTime, Runnable cmd) {
        LocalLock lock = getLocalLock(key);
        boolean locked = false;
        try {
            locked = lock.tryLock(Math.max(waitTime, 0L), TimeUnit.MILLISECONDS);
            if (locked) {
                cmd.run();
            }
            return locked;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // Only a thread that actually acquired the lock unlocks it, but every caller hands its
            // reference back, including one that timed out or was interrupted.
            if (locked) {
                lock.unlock();
            }
            backLocalLock(key, lock);
        }
    }

    /**
     * `referenceCount` counts threads that hold or are waiting on this lock through the map. It is
     * separate from ReentrantLock's own hold count.
     */
    private static class LocalLock extends ReentrantLock {

        private static final long serialVersionUID = -4353880940086404501L;
        /**
         * AtomicIntegerFieldUpdater needs the target to be a volatile int field with this exact
         * name.
         */
        private static final AtomicIntegerFieldUpdater<LocalLock> REFERENCE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(LocalLock.class, "referenceCount");
        volatile int referenceCount;

        public void increase() {
            REFERENCE_UPDATER.incrementAndGet(this);
        }

        public int decrease() {
            return REFERENCE_UPDATER.decrementAndGet(this);
        }
    }
}
