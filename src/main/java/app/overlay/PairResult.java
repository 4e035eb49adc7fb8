package app.overlay;

/**
 * What PairingSession.verify gives back for one sealed BLE write: ContentHolder (Wi-Fi
 * credentials), TextValue (a remote key), EmptyNode (a phone paired) or OccurrenceRef (refused,
 * with the reason).
 */
public abstract class PairResult {
}
