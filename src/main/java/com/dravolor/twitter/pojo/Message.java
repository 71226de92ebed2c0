package com.dravolor.twitter.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A direct message, as the REST API gives it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    public long id;
    public User sender;
    public User recipient;
    public String text;
    public String created_at;
}
