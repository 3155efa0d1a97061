// Stand-in for the RxDownload3 library, which no registry serves: a download job, the url saved
// as saveName in the savePath folder. rangeFlag (ranged/resumed download) is kept but unused.
package zlc.season.rxdownload3.core

open class Mission(val url: String, val saveName: String, val savePath: String, val rangeFlag: Boolean?)
