/*
 * Stores string settings under a named node of the user preferences tree and prints failed puts to
 * stderr instead of throwing.
 */
package mycommon;

import java.util.prefs.Preferences;

public class Prefs {

  private Preferences prefs;

  public Prefs(String prefname) {
    prefs = Preferences.userRoot().node(prefname);
  }

  public void put(String key, String value) {
    try {
      prefs.put(key, value);
    } catch (IllegalStateException e) {
      e.printStackTrace(System.err);
    } catch (IllegalArgumentException e) {
      e.printStackTrace(System.err);
    } catch (NullPointerException e) {
      e.printStackTrace(System.err);
    }
  }

  public String get(String key, String default_value) {
    // Returns default_value when the key is absent.
    return prefs.get(key, default_value);
  }
}
