/*
 * Event object carrying a list of category names. A null list reads as empty, and toString joins
 * the names with commas.
 */
package com.belsaro.mdc.android.eventbus;

import java.util.ArrayList;

public class ChangedAppConfigEvent {
    private final ArrayList<String> category;

    public ChangedAppConfigEvent(ArrayList<String> category) {
        this.category = category;
    }

    public ArrayList<String> getCategory() {

        if (category == null) {
            return new ArrayList<>();
        } else {
            return category;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (String category : getCategory()) {
            // A separator is added only once text is present, so categories a and b print as "a,
            // b".
            sb.append(sb.length() == 0 ? "" : ", ");
            sb.append(category);
        }
        return "ChangedAppConfigEvent{" +
                "category=" + sb +
                '}';
    }
}
