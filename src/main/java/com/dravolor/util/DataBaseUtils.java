package com.dravolor.util;

public class DataBaseUtils {

    public interface TimestampsColumns {
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
    }
}
