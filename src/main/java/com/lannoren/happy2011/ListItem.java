package com.lannoren.happy2011;

/**
 * One comment of a store wallpaper, shown by CommentAdapter.
 */
final class ListItem {

    private String username;
    private String date;
    private String comment;
    private float rating;

    ListItem(final String username, final String date, final String comment, final float rating) {
        this.username = username;
        this.date = date;
        this.comment = comment;
        this.rating = rating;
    }

    final String getUsername() {
        return username;
    }

    final String getDate() {
        return date;
    }

    final String getComment() {
        return comment;
    }

    final float getRating() {
        return rating;
    }
}
