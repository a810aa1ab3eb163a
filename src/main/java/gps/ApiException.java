/*
 * Checked exception with an optional message; GpsApi.getOpponentsList can throw it, and
 * getOpponentsListing turns it into a null result.
 */
package gps;

public class ApiException extends Exception {
    public ApiException() {
        super();
    }
    
    public ApiException(String message) {
        super(message);
    }
}
