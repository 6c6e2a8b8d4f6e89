// Stand-in for the maker's library cn.dalsara.common, which no registry serves.
package cn.dalsara.common.result;

/**
 * A result code and its message.
 */
public interface Result {

    int code();

    String message();
}
