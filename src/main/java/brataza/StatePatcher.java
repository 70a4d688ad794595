/*
 * Collects key/value patches and appends them as key=value lines to the mod_text of a shared
 * States object, but only if none of their keys is already present there. Patches are queued with
 * addDesiredPatch and then committed or dropped by apply, which empties the queue afterwards.
 */
package brataza;

import java.util.HashMap;
import java.util.Map;

import mycommon.KeyValueParser;

public class StatePatcher {

    private Map<String,String> m_desiredPatches;
    private States m_state;

    //--------------------------------------------------
    public StatePatcher(States state)
    //--------------------------------------------------
    {
        this.m_state = state;
        this.m_desiredPatches = new HashMap<String, String>();
    }

    //--------------------------------------------------
    public void reset(){
        this.m_desiredPatches.clear();
    }
    //--------------------------------------------------
    public void addDesiredPatch(String key, String line){
        // A key can be queued only once per batch; a second add with the same key throws and
        // leaves the first value queued.
        if (this.m_desiredPatches.containsKey(key)){
            throw new IllegalArgumentException("The key " + key
                    + " already exist");
        }
        this.m_desiredPatches.put(key,line);
    }
    //--------------------------------------------------
    public void apply()
    //--------------------------------------------------
    {
        if (this.m_desiredPatches.keySet().size() > 0){
            // The state changes only once every patch is known to be new.
            String mod_text = this.m_state.mod_text.trim();
            // The trimmed text gets one separating newline, so "a=1\n\n" becomes "a=1\n" before
            // "b=2\n" is added; empty text gets none.
            if (mod_text.length() > 0){
                mod_text += "\n";
            }
            // Lines are appended in HashMap iteration order, not in the order they were added.
            for(String key:this.m_desiredPatches.keySet()){
                // The check runs on the text built so far, including patches appended earlier in
                // this loop; on a conflict the queue is emptied before throwing.
                if (new KeyValueParser(mod_text).containsKey(key)){
                    this.reset();
                    throw new IllegalStateException("State already contains "
                            +key);
                }
                mod_text += key + "=" +
                    this.m_desiredPatches.get(key) + "\n";
            }
            this.m_state.mod_text = mod_text;
        }
        this.reset();
    }

}
