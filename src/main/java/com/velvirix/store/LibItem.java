/*
 * Holds a web library's title, address and description, set once in the constructor and read
 * through getters when a web library card is bound.
 */
package com.velvirix.store;

public class LibItem {

    private String title;
    private String address;
    private String desc;

    public LibItem(String title, String address, String desc) {
        this.title = title;
        this.address = address;
        this.desc = desc;
    }

    public String getAddress() {
        return address;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }
}
