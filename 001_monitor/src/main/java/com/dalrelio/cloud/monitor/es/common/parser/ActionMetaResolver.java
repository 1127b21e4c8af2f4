/*
 * Classifies an Elasticsearch REST call into a Command from its HTTP method and endpoint path, and
 * takes the index part from the second path segment. Rules are tried in a fixed order and the
 * first match wins. When nothing matches, the shared unsupported instance is returned, and
 * shouldIgnore treats that instance and null alike.
 */
package com.dalrelio.cloud.monitor.es.common.parser;

import com.google.common.collect.Sets;

import java.util.Set;

public class ActionMetaResolver {
	
    public final static String URL_DELIMITER = "/";
	
    private static final String CREATE_SUFFIX = "/_create";
    private static final String BULK_SUFFIX = "/_bulk";
    private static final String COUNT_SUFFIX = "/_count";
    private static final String SEARCH_SUFFIX = "/_search";
    private static final String MSEARCH_SUFFIX = "/_msearch";
    private static final String UPDATE_SUFFIX = "/_update";
    private static final String MGET_SUFFIX = "/_mget";
    private static final String DOC_TYPE = "_doc";
    private static final Set<String> SHARED_POST_METHOD = Sets.newHashSet("POST");

    /**
     * Splitting "/idx/_doc/1" gives ["", "idx", "_doc", "1"], so the index is at position 1 and
     * the length is 4. For "/_bulk" that position holds "_bulk" itself. An empty endpoint gives
     * [""], which matches no rule and yields the default.
     */
    public static ActionMeta of(String method, String endpoint) {
        String[] urlClips = endpoint.split(URL_DELIMITER);
        if (ActionMeta.Command.BulkOperation.allowedMethods.contains(method) && endpoint.contains(BULK_SUFFIX)) {
            return new ActionMeta(ActionMeta.Command.BulkOperation, urlClips[1]);
        } else if(ActionMeta.Command.CountDocs.allowedMethods.contains(method) && endpoint.contains(COUNT_SUFFIX)){
			return new ActionMeta(ActionMeta.Command.CountDocs, urlClips[1]);
		} else if(ActionMeta.Command.QueryDocs.allowedMethods.contains(method) && endpoint.contains(SEARCH_SUFFIX)){
			return new ActionMeta(ActionMeta.Command.QueryDocs, urlClips[1]);
        } else if(ActionMeta.Command.SingleDocDeletion.allowedMethods.contains(method)
                && urlClips.length == 4) {
            return new ActionMeta(ActionMeta.Command.SingleDocDeletion, urlClips[1]);
        } else if(ActionMeta.Command.SingleDocLoad.allowedMethods.contains(method)
                && urlClips.length ==4) {
            return new ActionMeta(ActionMeta.Command.SingleDocLoad, urlClips[1]);
        } else if(ActionMeta.Command.SingleDocUpdate.allowedMethods.contains(method)
                && endpoint.contains(UPDATE_SUFFIX)) {
            return new ActionMeta(ActionMeta.Command.SingleDocUpdate, urlClips[1]);
        } else if(ActionMeta.Command.SingleDocCreation.allowedMethods.contains(method)
                && ((urlClips.length > 2 && urlClips[2].equals(DOC_TYPE)) || endpoint.contains(CREATE_SUFFIX)) ) {
            return new ActionMeta(ActionMeta.Command.SingleDocCreation, urlClips[1]);
        } else if (ActionMeta.Command.MGetOperation.allowedMethods.contains(method) && endpoint.contains(MGET_SUFFIX)) {
            return new ActionMeta(ActionMeta.Command.MGetOperation, urlClips[1]);
        } else if (ActionMeta.Command.MSEARCHDocs.allowedMethods.contains(method) && endpoint.contains(MSEARCH_SUFFIX)) {
            return new ActionMeta(ActionMeta.Command.MSEARCHDocs, urlClips[1]);
        }
        return ActionMeta.defaultMeta();
    } 

    public static class ActionMeta {

        public enum Command {
            /**
             * Only allowedMethods takes part in matching; urlDesc is stored for reference, and
             * esCommand supplies the name returned by esCommand().
             */
            SingleDocCreation("CREATE", "/index_name/_doc/_id{0, 1} | /index_name/_create", Sets.newHashSet("POST", "PUT")),
            SingleDocUpdate("UPDATE", "/index_name/*/_update/*{0, 1}", SHARED_POST_METHOD),
            SingleDocLoad("GET", "/index_name/_doc/_id", Sets.newHashSet("GET")),
            SingleDocDeletion("DELETE", "/index_name/_doc/_id", Sets.newHashSet("DELETE")),
            QueryDocs("QUERY", "/_indexes/_types{0, 1}/_search", SHARED_POST_METHOD),
			MSEARCHDocs("MSEARCH", "/_indexes/_types{0, 1}/_msearch", Sets.newHashSet("GET", "POST")),
			CountDocs("COUNT", "/_indexes/_types{0,1}/_count", Sets.newHashSet("GET", "POST")),
            BulkOperation("BULK", "/_bulk", Sets.newHashSet("PUT", "POST")),
			MGetOperation("MGET", "/_mget", Sets.newHashSet("GET", "POST")),
			/**
			 * Its method set is null, and of never checks it.
			 */
			UnsupportedCmd(null, null, null);
            String esCommand;
            String urlDesc;
            Set<String> allowedMethods;
            Command(String cmd, String urlDesc, Set<String> allowedMethods) {
                this.esCommand = cmd;
                this.urlDesc = urlDesc;
                this.allowedMethods = allowedMethods;
            }

            public String esCommand() {
                return esCommand;
            }
        }

        private Command command = Command.UnsupportedCmd;
        private String indices = null;
		/**
		 * A single shared instance, returned by defaultMeta for every unmatched call.
		 */
		private static final ActionMetaResolver.ActionMeta UNSUPPORTED_META = new ActionMetaResolver.ActionMeta(
				ActionMetaResolver.ActionMeta.Command.UnsupportedCmd, null);

        ActionMeta(Command cmd, String indices) {
            this.command = cmd;
            this.indices = indices;
        }

        public Command getCommand() {
            return command;
        }

        public String getIndices() {
            return indices;
        }

        /**
         * Overwrites this instance's command and indices in place with those of the argument.
         */
        public void copy(ActionMeta actionMeta) {
            this.command = actionMeta.getCommand();
            this.indices = actionMeta.getIndices();
        }

        static ActionMeta defaultMeta() {
            return UNSUPPORTED_META;
        }

        public static boolean shouldIgnore(ActionMeta meta) {
            return meta == null || meta.getCommand() == Command.UnsupportedCmd;
        }
    }

}
