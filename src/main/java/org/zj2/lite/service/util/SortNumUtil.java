/*
 * Computes sort numbers and moves one record to a new list position by rewriting sort values.
 * nextSortNum builds a time-based number, and MoveCommand, wired through chained setters to a
 * query, a single-record updater and a range shifter, reads up to three neighbours around the
 * target index. It then either writes a midpoint sort, swaps sorts with an adjacent neighbour, or
 * shifts a range by one and takes the target's sort. All three callbacks are used without null
 * checks, so they must be set before move is called.
 */
package org.zj2.lite.service.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.service.data.SortObj;
import org.zj2.lite.service.data.request.MoveRequest;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
public class SortNumUtil {
    // Subtracted from the current millisecond time before the shift, keeping the result smaller.
    private static final long OFFSET = 1682000000000L;

    // time-based sort number, shifted left to leave room for values inserted in between
    public static long nextSortNum() {
        // Each millisecond adds 1 << 15 = 32768, so numbers from consecutive milliseconds leave
        // 32767 unused values between them for midpoint inserts.
        return (System.currentTimeMillis() - OFFSET) << 15;
    }

    public static MoveCommand moveCommand(boolean asc) {
        return new MoveCommand(asc);
    }

    // asc means lower sort numbers are shown first; the move logic mirrors itself when it is
    // false.
    public static class MoveCommand {
        private final boolean asc;
        private SortObjQuery sortObjQuery;
        private SortObjUpdater sortObjUpdater;
        private BatchMoveUpdater batchMoveUpdater;


        MoveCommand(boolean asc) {
            this.asc = asc;
        }

        public boolean move(String id, long sort, MoveRequest request) {
            return move(SortNumUtil.of(id, sort), request.realTargetIndex());
        }

        public boolean move(SortObj obj, MoveRequest request) {
            return move(obj, request.realTargetIndex());
        }

        public boolean move(String id, long sort, int targetIdx) {
            return move(SortNumUtil.of(id, sort), targetIdx);
        }

        /**
         * Index 0 or any negative index moves the object to the top.
         */
        public boolean move(SortObj obj, int targetIdx) {
            if (targetIdx < 1) {
                return moveTop(obj);
            }
            return moveToTarget(obj, targetIdx);
        }

        private boolean moveTop(SortObj obj) {
            List<? extends SortObj> list = sortObjQuery.query(0, 1);
            SortObj first = CollUtil.getFirst(list);
            // Returns false when the list is empty or the object is already first.
            if (first == null || StringUtils.equals(first.id(), obj.id())) {
                return false;
            }
            // Ascending takes one less than the first sort; descending takes a fresh time-based
            // number, which is larger than older ones.
            return sortObjUpdater.update(obj.id(), asc ? first.sort() - 1 : SortNumUtil.nextSortNum());
        }

        private boolean moveToTarget(SortObj obj, int targetIdx) {
            // loads the element before the target, the target and the element after it
            List<? extends SortObj> list = sortObjQuery.query(targetIdx - 1, 3);
            SortObj before = CollUtil.get(list, 0);
            SortObj target = CollUtil.get(list, 1);
            SortObj after = CollUtil.get(list, 2);
            // Near the end of the list the object goes one step past the last row found, either
            // the target or, if the target is missing, the row before it; with no rows found
            // nothing changes.
            if (target == null || after == null) {
                if (before == null) {
                    return false;
                }
                long lastSort = target == null ? before.sort() : target.sort();
                return sortObjUpdater.update(obj.id(), asc ? lastSort + 1 : lastSort - 1);
            }
            if (StringUtils.equals(target.id(), obj.id())) {
                return false;
            }
            // When the object is directly next to the target the two exchange sort numbers; the
            // first update's result is not checked.
            if (StringUtils.equals(before.id(), obj.id())) {
                sortObjUpdater.update(target.id(), before.sort());
                return sortObjUpdater.update(before.id(), target.sort());
            }
            if (StringUtils.equals(after.id(), obj.id())) {
                sortObjUpdater.update(target.id(), after.sort());
                return sortObjUpdater.update(after.id(), target.sort());
            }
            return asc ? moveAsc(obj, before, target, after) : moveDesc(obj, before, target, after);
        }

        private boolean moveAsc(SortObj obj, SortObj before, SortObj target, SortObj after) {
            long sort = obj.sort();
            long targetSort = target.sort();
            // Moving down in ascending order, the new sort is the midpoint of target and after:
            // target 10 and after 20 give 15.
            if (sort < targetSort) {
                long afterSort = after.sort();
                long newSort = targetSort + (afterSort - targetSort) / 2;
                // With target 10 and after 11 the midpoint is 10, not greater, so the range is
                // shifted by -1 and the object takes the target's sort.
                if (newSort > targetSort) {
                    return sortObjUpdater.update(obj.id(), newSort);
                }
                batchMoveUpdater.update(-1, sort, targetSort + 1);
                return sortObjUpdater.update(obj.id(), targetSort);
            } else {
                long beforeSort = before.sort();
                // Moving up, the midpoint of before and target is used: before 10 and target 20
                // give 15.
                long newSort = beforeSort + (targetSort - beforeSort) / 2;
                if (newSort > beforeSort) {
                    return sortObjUpdater.update(obj.id(), newSort);
                }
                batchMoveUpdater.update(1, targetSort - 1, sort);
                return sortObjUpdater.update(obj.id(), targetSort);
            }
        }

        private boolean moveDesc(SortObj obj, SortObj before, SortObj target, SortObj after) {
            long sort = obj.sort();
            long targetSort = target.sort();
            // In descending order a larger sort means the object sits above the target and is
            // moving down, so it is placed between the target and after.
            if (sort > targetSort) {
                long afterSort = after.sort();
                long newSort = afterSort + (targetSort - afterSort) / 2;
                if (newSort > afterSort) {
                    return sortObjUpdater.update(obj.id(), newSort);
                }
                batchMoveUpdater.update(1, targetSort - 1, sort);
                return sortObjUpdater.update(obj.id(), targetSort);
            } else {
                long beforeSort = before.sort();
                // Moving up places the object between the target and before, with the same
                // fallback to a shift of one when no gap is left.
                long newSort = targetSort + (beforeSort - targetSort) / 2;
                if (newSort > targetSort) {
                    return sortObjUpdater.update(obj.id(), newSort);
                }
                batchMoveUpdater.update(-1, sort, targetSort + 1);
                return sortObjUpdater.update(obj.id(), targetSort);
            }
        }

        public MoveCommand setSortObjQuery(final SortObjQuery sortObjQuery) {
            this.sortObjQuery = sortObjQuery;
            return this;
        }

        public MoveCommand setSortObjUpdater(final SortObjUpdater sortObjUpdater) {
            this.sortObjUpdater = sortObjUpdater;
            return this;
        }

        public MoveCommand setBatchMoveUpdater(final BatchMoveUpdater batchMoveUpdater) {
            this.batchMoveUpdater = batchMoveUpdater;
            return this;
        }
    }


    public interface SortObjQuery {
        /**
         * Returns rows in display order, starting at a zero-based offset.
         */
        List<? extends SortObj> query(int offset, int limit);
    }

    public interface SortObjUpdater {
        boolean update(String id, long sort);
    }

    public interface BatchMoveUpdater {
        /**
         * Shifts the sort of every row in the range from start to end by delta.
         */
        void update(int delta, long start, long end);
    }

    // Wraps an id and sort into an immutable SortObj for the move overloads that take raw values.
    public static SortObj of(String id, long sort) {
        return new DefSortObj(id, sort);
    }

    private static class DefSortObj implements SortObj {
        private final String id;
        private final long sort;

        private DefSortObj(String id, long sort) {
            this.id = id;
            this.sort = sort;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public long sort() {
            return sort;
        }
    }


}
