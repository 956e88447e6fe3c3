package com.dortevo.googlecommon.common.models.V2;

import java.util.List;

/**
 * A text of the service's JSON: either {"simpleText": "..."} or {"runs": [{"text": "..."}, ...]}.
 */
public class TextItem {
    private String simpleText;
    private List<Run> runs;

    public static class Run {
        private String text;
    }

    public TextItem() {
    }

    public TextItem(String text) {
        simpleText = text;
    }

    public CharSequence getText() {
        if (simpleText != null) {
            return simpleText;
        }
        if (runs == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (Run run : runs) {
            if (run != null && run.text != null) {
                result.append(run.text);
            }
        }
        return result.toString();
    }

    @Override
    public String toString() {
        CharSequence text = getText();
        return text != null ? text.toString() : null;
    }
}
