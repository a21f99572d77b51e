package com.solvelin.appsupport.activity.state;

import com.solvelin.appsupport.helper.WH;

/**
 * Activity state that also keeps the search view query
 */
public class TranslationActivityState extends BaseActivityState implements WH.SearchViewState {

    /////////////////////////////////////////////////////////////////////////////
    // Fields

    private String query;

    /////////////////////////////////////////////////////////////////////////////
    // Interface methods

    @Override
    public String getSearchViewQuery() {
        // May be null until a query is set.
        return query;
    }

    @Override
    public void setSearchViewQuery(String value) {
        // Stored as given; null is accepted.
        query = value;
    }
}
