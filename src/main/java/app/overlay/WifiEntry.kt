package app.overlay

/**
 * One network of the Wi-Fi scan list served on the 0003 characteristic: SSID, signal level in dBm
 * and security label (WPA3, WPA2, WPA, WEP or open).
 */
class WifiEntry(val ssid: String, val rssi: Int, val sec: String)
