package brataza;

import java.util.HashMap;
import java.util.Map;

// Class to store single-line debug features to parse
// Features found in this format will be stored in a HashMap
// Any_text = enabled
// Other_Text = 0.12593

public class UIDebugFeatures {
    private Map<String, String> features;

    public UIDebugFeatures() {
        this.features = new HashMap<String, String>();
    }

    public void importFeatures(String[] featuresList) {
        for (String feature: featuresList) {
            if (isAssignedValue(feature)) {
                // All whitespace goes, even inside the value, and limit 2 keeps later '=' signs,
                // so "a_b = x = y" stores "x=y".
                String[] leftAndRight = feature.replaceAll("\\s", "").split("=", 2);
                String featureName = leftAndRight[0];
                String featureEnabledDisabled = leftAndRight[1];
                // A repeated name overwrites the earlier value.
                this.features.put(featureName, featureEnabledDisabled);
            }
        }
    }

    private boolean isAssignedValue(String line) {
        // Feature is in the format A_B = or A_B=
        // Where A and B are words
        String regex = "^\\s*\\w+_\\w+\\s*=.*";
        if (line.matches(regex)) {
            return true;
        }
        return false;
    }

    public String getFeatureValue(String key) {
        String value = this.features.get(key);
        // Unknown names return "", the same as a line like "A_B=".
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }
}
