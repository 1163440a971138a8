// Stand-in for the Umeng push SDK's ITagManager: holds the Result type of tag operations.
package com.umeng.message.common.inter;

public interface ITagManager {

    class Result {
    }
}
