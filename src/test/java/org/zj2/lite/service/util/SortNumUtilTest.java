package org.zj2.lite.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.zj2.lite.service.data.SortObj;
import org.zj2.lite.service.data.request.MoveRequest;

class SortNumUtilTest {

    // an ordered table held in memory, as a service's table would hold it
    private static class Table {
        private final boolean asc;
        private final Map<String, Long> sorts = new LinkedHashMap<>();

        Table(boolean asc, String rows) {
            this.asc = asc;
            for (String row : rows.split(",")) {
                String[] idSort = row.split("=");
                sorts.put(idSort[0], Long.parseLong(idSort[1]));
            }
        }

        List<SortObj> ordered() {
            Comparator<SortObj> bySort = Comparator.comparingLong(SortObj::sort);
            return sorts.entrySet().stream().map(e -> SortNumUtil.of(e.getKey(), e.getValue()))
                    .sorted(asc ? bySort : bySort.reversed()).collect(Collectors.toList());
        }

        SortNumUtil.MoveCommand command() {
            return SortNumUtil.moveCommand(asc)
                    .setSortObjQuery((offset, limit) -> ordered().stream().skip(offset).limit(limit).collect(Collectors.toList()))
                    .setSortObjUpdater((id, sort) -> sorts.put(id, sort) != null)
                    .setBatchMoveUpdater((delta, start, end) -> sorts.replaceAll((id, s) -> s > start && s < end ? s + delta : s));
        }

        boolean move(String id, int targetIndex) {
            return command().move(id, sorts.get(id), targetIndex);
        }

        String order() {
            return ordered().stream().map(o -> o.id() + "=" + o.sort()).collect(Collectors.joining(","));
        }
    }

    @Test
    void moveRequestMovesAnItemIntoTheGapAtItsIndex() {
        Table table = new Table(true, "A=100,B=200,C=300,D=400");
        MoveRequest request = new MoveRequest();
        request.setPageSize(2);
        request.setPageNumber(2);
        request.setTargetIndex(0);
        assertTrue(table.command().move("A", 100, request));
        assertEquals("B=200,C=300,A=350,D=400", table.order());
    }

    @Test
    void realTargetIndexCountsThePagesBefore() {
        MoveRequest request = new MoveRequest();
        request.setPageNumber(2);
        request.setPageSize(10);
        request.setTargetIndex(3);
        assertEquals(13, request.realTargetIndex());
    }

    @Test
    void sortNumbersGrow32768AMillisecond() {
        long before = System.currentTimeMillis() - 1682000000000L;
        long sortNum = SortNumUtil.nextSortNum();
        long after = System.currentTimeMillis() - 1682000000000L;
        assertTrue(sortNum >= before * 32768 && sortNum <= after * 32768);
    }

    @Nested
    class Ascending {

        @Test
        void toTheTop() {
            Table table = new Table(true, "A=100,B=200,C=300,D=400");
            assertTrue(table.move("D", 0));
            assertEquals("D=99,A=100,B=200,C=300", table.order());
        }

        @Test
        void upIntoAGap() {
            Table table = new Table(true, "A=100,B=200,C=300,D=400");
            assertTrue(table.move("D", 1));
            assertEquals("A=100,D=150,B=200,C=300", table.order());
        }

        @Test
        void downWithNoGapShiftsTheRun() {
            Table table = new Table(true, "A=1,B=2,T=3,F=4");
            assertTrue(table.move("A", 2));
            assertEquals("B=1,T=2,A=3,F=4", table.order());
        }

        @Test
        void upWithNoGapShiftsTheRun() {
            Table table = new Table(true, "A=1,B=2,T=3,F=4");
            assertTrue(table.move("F", 1));
            assertEquals("A=1,F=2,B=3,T=4", table.order());
        }

        @Test
        void nextToAnAdjacentItemSwaps() {
            Table table = new Table(true, "A=100,B=200,C=300,D=400");
            assertTrue(table.move("B", 2));
            assertEquals("A=100,C=200,B=300,D=400", table.order());
            assertTrue(table.move("B", 1));
            assertEquals("A=100,B=200,C=300,D=400", table.order());
        }

        @Test
        void toTheLastIndexAndPastTheEnd() {
            Table table = new Table(true, "A=100,B=200,C=300,D=400");
            assertTrue(table.move("A", 3));
            assertEquals("B=200,C=300,D=400,A=401", table.order());
            assertTrue(table.move("B", 4));
            assertEquals("C=300,D=400,A=401,B=402", table.order());
        }

        @Test
        void movesThatChangeNothingGiveFalse() {
            Table table = new Table(true, "A=100,B=200,C=300,D=400");
            assertFalse(table.move("A", 0));
            assertFalse(table.move("B", 1));
            assertEquals("A=100,B=200,C=300,D=400", table.order());
            SortNumUtil.MoveCommand empty = SortNumUtil.moveCommand(true).setSortObjQuery((offset, limit) -> Collections.emptyList());
            assertFalse(empty.move("X", 1, 0));
            assertFalse(empty.move("X", 1, 2));
        }
    }

    @Nested
    class Descending {

        @Test
        void toTheTopTakesAFreshSortNumber() {
            Table table = new Table(false, "A=400,B=300,C=200,D=100");
            assertTrue(table.move("D", 0));
            assertTrue(table.order().matches("D=\\d+,A=400,B=300,C=200"), table.order());
        }

        @Test
        void intoAGapEitherWay() {
            Table table = new Table(false, "A=400,B=300,C=200,D=100");
            assertTrue(table.move("A", 2));
            assertEquals("B=300,C=200,A=150,D=100", table.order());
            assertTrue(table.move("D", 1));
            assertEquals("B=300,D=250,C=200,A=150", table.order());
        }

        @Test
        void downWithNoGapShiftsTheRunAndNoTwoItemsShareASort() {
            Table table = new Table(false, "A=10,B=9,T=8,F=7");
            assertTrue(table.move("A", 2));
            assertEquals("B=10,T=9,A=8,F=7", table.order());
        }

        @Test
        void upWithNoGapShiftsTheRunAndNoTwoItemsShareASort() {
            Table table = new Table(false, "B=9,T=8,X=5,O=4");
            assertTrue(table.move("O", 1));
            assertEquals("B=9,O=8,T=7,X=4", table.order());
        }

        @Test
        void pastTheEnd() {
            Table table = new Table(false, "A=400,B=300,C=200,D=100");
            assertTrue(table.move("A", 4));
            assertEquals("B=300,C=200,D=100,A=99", table.order());
        }
    }
}
