package com.drabelix.reader.internal.json.response;

import com.drabelix.reader.internal.json.entity.DiscussionInfo;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of a thread's replies; an empty nextpage marks the last page.
 */
public class DiscussComentsListResponse extends JsonResponse {
    @Expose
    private List<DiscussionInfo> commentslist;
    @Expose
    private String nextpage;

    public List<DiscussionInfo> getCommentslist() {
        return commentslist;
    }

    public String getNextpage() {
        return nextpage;
    }
}
