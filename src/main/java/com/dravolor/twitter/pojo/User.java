package com.dravolor.twitter.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Twitter user, as the REST API gives it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    public long id;
    public String name;
    public String screen_name;
    public String description;
}
