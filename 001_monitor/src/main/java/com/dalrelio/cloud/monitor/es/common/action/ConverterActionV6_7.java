/*
 * Pulls the index names out of a bulk, multi-get or multi-search request and stores them in
 * IndexHolder for the current thread. The value is joined with "|", and EndPointUtil later places
 * it in front of the endpoint.
 */
package com.dalrelio.cloud.monitor.es.common.action;

import com.dalrelio.cloud.monitor.es.common.Index.IndexHolder;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;

public class ConverterActionV6_7 {
	
    public static void enter(Object[] args) {
        // Every failure is swallowed, including an empty argument array. If the first argument
        // matches none of the three types, IndexHolder keeps whatever it held before.
        try {
            if (Objects.isNull(args)) {
                return;
            }
            if (args[0] instanceof  BulkRequest) {
                final BulkRequest bulkRequest = (BulkRequest) args[0];
                // Duplicates are dropped before joining; operations on indices "a", "b" and "a"
                // give "a|b".
                String indexs = bulkRequest.requests().stream().map(DocWriteRequest::index).distinct().collect(Collectors.joining("|"));
                IndexHolder.set(indexs);
            }
            if (args[0] instanceof  MultiGetRequest) {
                final MultiGetRequest multiGetRequest = (MultiGetRequest) args[0];
                String indexs = multiGetRequest.getItems().stream().map(MultiGetRequest.Item::index).distinct().collect(Collectors.joining("|"));
                IndexHolder.set(indexs);
            }
            if (args[0] instanceof  MultiSearchRequest) {
                final MultiSearchRequest multiSearchRequest  = (MultiSearchRequest) args[0];
                // Each search may name several indices, so the arrays are flattened before the
                // distinct step.
                String indexs = multiSearchRequest.requests().stream().map(SearchRequest::indices).flatMap(Arrays::stream).distinct().collect(Collectors.joining("|"));
                IndexHolder.set(indexs);
            }
        } catch (Throwable e) {
        }
    }
    
}
