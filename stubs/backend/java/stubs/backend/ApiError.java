/*
 * Backend stand-in for tests and the start command: an error answer of the stand-in server,
 * sent as {"message": ...} with its HTTP status (the form ApiClient.getError reads).
 */
package stubs.backend;

final class ApiError extends Exception {
    final int status;

    ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
