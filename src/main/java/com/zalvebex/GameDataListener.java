package com.zalvebex;

import java.util.HashMap;

/**
 * Receives the results of game data requests.
 */
public interface GameDataListener {
    void gameDataReceived(String userId, HashMap<String, String> gameDataResponse, int token);

    /**
     * Errors and acknowledgements carry only the token, no user id or data.
     */
    void gameDataError(FuseError error, int token);

    void gameDataSetAcknowledged(int token);
}
