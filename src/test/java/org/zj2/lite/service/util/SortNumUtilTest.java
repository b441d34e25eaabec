/*
 * Drives SortNumUtil.MoveCommand against an in-memory Table that supplies its three callbacks: a
 * paged query in display order, a single-row sort updater and a batch shift over a sort range.
 * Each move test builds a fresh table, moves one id to a display index and compares the resulting
 * "id=sort" order. The cases cover midpoints between neighbours, one past the first or last item,
 * adjacent swaps, and shifting a run when consecutive sorts leave no gap, in both directions.
 */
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
        /**
         * Id to sort value; callbacks write here, and every query re-sorts it.
         */
        private final Map<String, Long> sorts = new LinkedHashMap<>();

        /**
         * Rows are "id=sort" pairs joined by commas; a repeated id overwrites the earlier one.
         */
        Table(boolean asc, String rows) {
            this.asc = asc;
            for (String row : rows.split(",")) {
                String[] idSort = row.split("=");
                sorts.put(idSort[0], Long.parseLong(idSort[1]));
            }
        }

        List<SortObj> ordered() {
            Comparator<SortObj> bySort = Comparator.comparingLong(SortObj::sort);
            // Reversed for descending, so index 0 is always the first displayed row.
            return sorts.entrySet().stream().map(e -> SortNumUtil.of(e.getKey(), e.getValue()))
                    .sorted(asc ? bySort : bySort.reversed()).collect(Collectors.toList());
        }

        SortNumUtil.MoveCommand command() {
            // The updater reports true only if the id already existed; the batch updater adds
            // delta to sorts strictly between start and end, endpoints excluded.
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

    private static final String ASC_ROWS = "A=100,B=200,C=300,D=400";
    private static final String DESC_ROWS = "A=400,B=300,C=200,D=100";

    // moves the item in a new table and gives the resulting order
    private static String moved(boolean asc, String rows, String id, int targetIndex) {
        Table table = new Table(asc, rows);
        assertTrue(table.move(id, targetIndex));
        return table.order();
    }

    @Test
    void moveRequestMovesAnItemIntoTheGapAtItsIndex() {
        Table table = new Table(true, ASC_ROWS);
        MoveRequest request = new MoveRequest();
        request.setPageSize(2);
        request.setPageNumber(2);
        request.setTargetIndex(0);
        // Page 2 of size 2 with target 0 gives real index 2, C's slot, so A lands between C=300
        // and D=400 at (300+400)/2 = 350.
        assertTrue(table.command().move("A", 100, request));
        assertEquals("B=200,C=300,A=350,D=400", table.order());
    }

    @Test
    void realTargetIndexCountsThePagesBefore() {
        MoveRequest request = new MoveRequest();
        request.setPageNumber(2);
        request.setPageSize(10);
        request.setTargetIndex(3);
        // (2 - 1) * 10 + 3 = 13.
        assertEquals(13, request.realTargetIndex());
    }

    @Test
    void sortNumbersGrow32768AMillisecond() {
        long before = System.currentTimeMillis() - 1682000000000L;
        long sortNum = SortNumUtil.nextSortNum();
        long after = System.currentTimeMillis() - 1682000000000L;
        // The sort number must lie between readings taken before and after, each being the
        // millisecond count less this constant, times 32768.
        assertTrue(sortNum >= before * 32768 && sortNum <= after * 32768);
    }

    @Nested
    class Ascending {

        @Test
        void toTheTop() {
            // Above the first item: 100 - 1 = 99.
            assertEquals("D=99,A=100,B=200,C=300", moved(true, ASC_ROWS, "D", 0));
        }

        @Test
        void upIntoAGap() {
            // Midpoint (100 + 200) / 2 = 150.
            assertEquals("A=100,D=150,B=200,C=300", moved(true, ASC_ROWS, "D", 1));
        }

        @Test
        void withNoGapTheRunShifts() {
            // A=1 moves below T=3 with no gap before F=4, so sorts in (1, 4) shift by -1 (B=1,
            // T=2) and A takes 3; for F, sorts in (1, 4) shift by +1 and F takes 2.
            assertEquals("B=1,T=2,A=3,F=4", moved(true, "A=1,B=2,T=3,F=4", "A", 2));
            assertEquals("A=1,F=2,B=3,T=4", moved(true, "A=1,B=2,T=3,F=4", "F", 1));
        }

        @Test
        void nextToAnAdjacentItemSwaps() {
            // Adjacent items simply trade sort values, 200 and 300.
            assertEquals("A=100,C=200,B=300,D=400", moved(true, ASC_ROWS, "B", 2));
            assertEquals("A=100,C=200,B=300,D=400", moved(true, ASC_ROWS, "C", 1));
        }

        @Test
        void toTheLastIndexAndPastTheEnd() {
            // Below the last item: 400 + 1 = 401; index 4 lies past the end and gives the same
            // result.
            assertEquals("B=200,C=300,D=400,A=401", moved(true, ASC_ROWS, "A", 3));
            assertEquals("B=200,C=300,D=400,A=401", moved(true, ASC_ROWS, "A", 4));
        }

        @Test
        void movesThatChangeNothingGiveFalse() {
            Table table = new Table(true, ASC_ROWS);
            // A move to an item's own index returns false and writes nothing.
            assertFalse(table.move("A", 0));
            assertFalse(table.move("B", 1));
            assertEquals(ASC_ROWS, table.order());
            // With a query that returns no rows, every move gives false.
            SortNumUtil.MoveCommand empty = SortNumUtil.moveCommand(true).setSortObjQuery((offset, limit) -> Collections.emptyList());
            assertFalse(empty.move("X", 1, 0));
            assertFalse(empty.move("X", 1, 2));
        }
    }

    @Nested
    class Descending {

        @Test
        void toTheTopTakesAFreshSortNumber() {
            // The top slot in descending order takes a fresh sort number, so any digits are
            // accepted.
            String order = moved(false, DESC_ROWS, "D", 0);
            assertTrue(order.matches("D=\\d+,A=400,B=300,C=200"), order);
        }

        @Test
        void intoAGapEitherWay() {
            // Midpoints (200 + 100) / 2 = 150 and (400 + 300) / 2 = 350.
            assertEquals("B=300,C=200,A=150,D=100", moved(false, DESC_ROWS, "A", 2));
            assertEquals("A=400,D=350,B=300,C=200", moved(false, DESC_ROWS, "D", 1));
        }

        @Test
        void withNoGapTheRunShiftsAndNoTwoItemsShareASort() {
            assertEquals("B=10,T=9,A=8,F=7", moved(false, "A=10,B=9,T=8,F=7", "A", 2));
            // O goes between B=9 and T=8; sorts in (4, 9) shift by -1 (T=7, X=4) and O takes 8, so
            // X's new 4 is not shared with O.
            assertEquals("B=9,O=8,T=7,X=4", moved(false, "B=9,T=8,X=5,O=4", "O", 1));
        }

        @Test
        void pastTheEnd() {
            // Past the end: 100 - 1 = 99.
            assertEquals("B=300,C=200,D=100,A=99", moved(false, DESC_ROWS, "A", 4));
        }
    }
}
