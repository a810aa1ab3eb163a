/*
 * Implemented by code that reacts to incoming challenges and their answers, game-state updates,
 * game end and timeouts; game state and final scores arrive as Hashtables, challenge data as
 * strings.
 */
package gps;

import java.util.Hashtable;

/**
 * The handler for async receipt of
 * network messages.
 */
public interface ReceiveHandler {
    public void onChallenged(String challenger, String challengeData);
    public void onChallengedRevoked(String playerName);
    public void onChallengeResponse(long timeout, String playerName, 
            boolean challengeAccepted, String challengeData);
    public void onGameEnd(Hashtable finalScore);
    public void onGameMessage(String sender, Hashtable gameState);
    public void onTimeout(long tick, int dropped);
}
