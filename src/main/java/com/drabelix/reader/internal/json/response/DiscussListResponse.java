package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of forum threads; an empty nextpage marks the last page.
 */
public class DiscussListResponse extends JsonResponse {
    @Expose
    private List<DiscussionInfo> discusslist;
    @Expose
    private String nextpage;

    public List<DiscussionInfo> getDiscusslist() {
        return discusslist;
    }

    public String getNextpage() {
        return nextpage;
    }
}
