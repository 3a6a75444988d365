// Stands in for androidx.room:room-rxjava2's EmptyResultSetException (not served): thrown by generated single-row Rx queries that find no row.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
