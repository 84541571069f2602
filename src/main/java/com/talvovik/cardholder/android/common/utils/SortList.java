/*
 * Sorts transaction, ticket and ticket-transfer lists in place with Collections.sort, with one
 * static helper for each comparator nested below. The time-based comparators compare timestamp
 * strings lexicographically, so their order is chronological only when those strings sort that
 * way.
 */
package com.talvovik.cardholder.android.common.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvovik.cardholder.android.model.AccessType;
import com.talvovik.cardholder.android.model.PATransfer;
import com.talvovik.cardholder.android.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortList {
    public static void sortTransactionASC(ArrayList<Transaction> transactions) {
        Collections.sort(transactions, new TransactionComparatorByTimestamp());
    }

    public static void sortTransaction(ArrayList<Transaction> transactions) {
        Collections.sort(transactions, new TransactionComparator());
    }

    public static void sortTransactionAndTransfer(ArrayList<Object> transactionAndTickets) {
        Collections.sort(transactionAndTickets, new SortList.TransactionAndTransferComparator());
    }

    public static void sortTransactionById(ArrayList<Transaction> transactions) {
        Collections.sort(transactions, new TransactionComparatorById());
    }

    public static void sortTicketsByPrice(ArrayList<AccessType> tickets) {
        Collections.sort(tickets, new TicketComparatorByPrice());
    }

    public static void sortTicketTransfer(List<PATransfer> tickets) {
        Collections.sort(tickets, new TicketTransferComparator());
    }

    /**
     * Puts transfers whose status is exactly USED after all others. Within each group, transfers
     * are ordered by the ticket_date of the AccessType parsed from the transfer's details JSON,
     * with the smallest string first.
     */
    public static class TicketTransferComparator implements Comparator<PATransfer> {
        @Override
        public int compare(PATransfer transfer1, PATransfer transfer2) {
            boolean isUsed1 = "USED".equals(transfer1.status);
            boolean isUsed2 = "USED".equals(transfer2.status);

            if (isUsed1 != isUsed2) {
                return isUsed1 ? 1 : -1;
            }
            Gson gson = new Gson();
            AccessType ticket1 = gson.fromJson(transfer1.details, new TypeToken<AccessType>() {}.getType());

            AccessType ticket2 = gson.fromJson(transfer2.details, new TypeToken<AccessType>() {}.getType());


            return StringHelper.getNotNullString(ticket1.ticket_date)
                    .compareTo(StringHelper.getNotNullString(ticket2.ticket_date));
        }
    }

    /**
     * Newest first: returns -1 when transaction1's created_time sorts after transaction2's, which
     * reverses the natural string order.
     */
    public static class TransactionComparator implements Comparator<Transaction> {
        @Override
        public int compare(Transaction transaction1, Transaction transaction2) {
            if (transaction1.created_time.compareTo(transaction2.created_time) > 0)
                return -1;
            else if (transaction1.created_time.compareTo(transaction2.created_time) < 0)
                return 1;
            else
                return 0;
        }
    }

    /**
     * Orders a mixed list of Transaction and PATransfer by their creation-time strings, newest
     * first. An object of any other type keeps an empty time, so it sorts after every element
     * whose time is not empty.
     */
    public static class TransactionAndTransferComparator implements Comparator<Object> {
        @Override
        public int compare(Object transactionOrTicket1, Object transactionOrTicket2) {

            String time1 = "", time2 = "";

            if (transactionOrTicket1 instanceof Transaction)
                time1 = ((Transaction) transactionOrTicket1).created_time;
            if (transactionOrTicket1 instanceof PATransfer)
                time1 = ((PATransfer) transactionOrTicket1).create_time;
            if (transactionOrTicket2 instanceof Transaction)
                time2 = ((Transaction) transactionOrTicket2).created_time;
            if (transactionOrTicket2 instanceof PATransfer)
                time2 = ((PATransfer) transactionOrTicket2).create_time;

            if (time1.compareTo(time2) > 0)
                return -1;
            else if (time1.compareTo(time2) < 0)
                return 1;
            else
                return 0;
        }
    }

    /**
     * Ascending counterpart of TransactionComparator, used by sortTransactionASC.
     */
    public static class TransactionComparatorByTimestamp implements Comparator<Transaction> {
        @Override
        public int compare(Transaction transaction1, Transaction transaction2) {
            return (transaction1.created_time.compareTo(transaction2.created_time));
        }
    }

    /**
     * Ascending by numeric id. Equal ids compare as 0, and Collections.sort is stable, so elements
     * with equal ids keep their original order.
     */
    public static class TransactionComparatorById implements Comparator<Transaction> {
        @Override
        public int compare(Transaction transaction1, Transaction transaction2) {
            if (transaction1.id > transaction2.id)
                return (1);
            else if (transaction1.id < transaction2.id)
                return (-1);
            else
                return (0);
        }
    }

    /**
     * Cheapest ticket first; tickets with the same price keep their input order.
     */
    public static class TicketComparatorByPrice implements Comparator<AccessType> {
        @Override
        public int compare(AccessType ticket1, AccessType ticket2) {
            if (ticket1.price > ticket2.price)
                return (1);
            else if (ticket1.price < ticket2.price)
                return (-1);
            else
                return (0);
        }
    }
}
