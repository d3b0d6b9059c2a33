/*
 * Holds one title for the watch history; it cannot change after construction.
 */
package com.welderex.somalitv1;

public class Movie {
    private final String title;

    public Movie(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
