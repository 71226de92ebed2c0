package com.dravolor.downloader;

public class DownloadingUtils {

    public static final String sFirmwareDownloadingUrlDevelopment =
            "https://203.0.113.10/metacloud/firmware/fw_query.php";
    /**
     * The two firmware query endpoints differ only in host.
     */
    public static final String sFirmwareDownloadingUrlProduction =
            "https://api.example/metacloud/firmware/fw_query.php";

    /**
     * This class is used to map the JSON response from the push message request
     * back to a java object - used by Jackson.
     */
    public static class PushMessageResponse {
        /**
         * Field names match the JSON keys exactly, including case, because Jackson maps public
         * fields by name.
         */
        public Results Results;
        public Response Response;

        public static class Results {
            public DatasourceInfo p;

            public class DatasourceInfo {
                public String p;
                public String c;
            }
        };

        public static class Response {
            public int Code;
            public String Reason;
            /**
             * The next update time is kept as the raw string and is not parsed here.
             */
            public String Next_update;
        };
    }

}
