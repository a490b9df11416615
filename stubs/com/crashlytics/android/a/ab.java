// Stand-in for the analytics kit's search event: the query.
package com.crashlytics.android.a;

public class ab {
    private String query;

    public ab a(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String toString() {
        return "SearchEvent query=" + query;
    }
}
