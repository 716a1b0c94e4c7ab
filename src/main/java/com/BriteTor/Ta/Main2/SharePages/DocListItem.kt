/*
 * Immutable record for one row of the document share list, holding its row kind, content type,
 * IDs, names and breakout session number behind read-only accessors.
 */
package com.BriteTor.Ta.Main2.SharePages

class DocListItem(itemType : Byte, contentType : Byte, contentID : Long, fileID : Long, displayName : String
                  , contentName : String, breakoutSessionNumber : Int) {
    private val mItemType : Byte = itemType
    private val mContentType : Byte = contentType
    private val mContentID : Long = contentID
    private val mFileID : Long = fileID
    private val mDisplayName : String = displayName
    private val mContentName : String = contentName
    private val mBreakoutSessionNumber : Int = breakoutSessionNumber

    fun contentType() : Byte = mContentType

    fun itemType() : Byte = mItemType

    fun contentID() : Long = mContentID

    fun displayName() : String = mDisplayName

    fun contentName() : String = mContentName

    fun fileID() : Long = mFileID

    fun breakoutSessionNumber() : Int = mBreakoutSessionNumber

    companion object {
        /**
         * itemType value for a file entry, as opposed to the 0 used for section headings.
         */
        const val DOC_LIST_ITEM_TYPE_FILE : Byte = 1

        /**
         * itemType value of a document's section heading in the share list.
         */
        const val DOC_LIST_ITEM_TYPE_SECTION : Byte = 0
    }
}
