package com.ralronia.aegis.core.report;

import org.json.JSONException;
import org.json.JSONObject;

/** What the user reports: the category of the problem and their message. */
public class ReportContent {
    public final String problemCategory;
    public final String message;

    public ReportContent(String problemCategory, String message) {
        this.problemCategory = problemCategory;
        this.message = message;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("problemCategory", problemCategory).put("message", message);
    }
}
