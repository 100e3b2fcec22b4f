package com.melleria.config.entity;

/**
 * The languages (comma-separated, or "all") that ask for the birth year.
 */
public class BirthyearConfig {

    private String language;

    public String getLanguage() {
        return language;
    }
}
