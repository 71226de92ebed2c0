package com.dravolor.twitter.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A status (a mention of the user), as the REST API gives it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tweet {
    public long id;
    public User user;
    public String text;
    public boolean retweeted;
    public String created_at;
}
