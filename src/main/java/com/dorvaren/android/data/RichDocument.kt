/*
 * Lets the visible text of a prefixed HTML fragment be edited while its markup stays intact. open
 * parses and size-checks the wire string, and construction collects editable text nodes into an
 * indexed list. segments exposes that list, edit rewrites one entry by index, and result
 * reserializes only after an edit. Companion helpers check whether a wire string can be submitted
 * and compare the tag structure of two wire strings.
 */
package com.dorvaren.android.data

import java.util.ArrayDeque
import org.jsoup.Jsoup
import org.jsoup.nodes.Attribute
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class RichDocument private constructor(private val original: String, private val document: Document) {
    /**
     * Editable text nodes in document order; a segment id is the index here, so this list must
     * keep its order after init.
     */
    private val nodes = mutableListOf<TextNode>()
    var dirty = false
        private set
    init {
        // Gives empty leaf elements an empty text node so they still become segments; e.g.
        // <p>Hi</p><p></p> yields segment 0 "Hi" and segment 1 "", both of kind p.
        document.body().getAllElements().filter { it.tagName() in setOf("p", "h1", "h2", "h3", "h4", "h5", "h6", "li", "td", "th", "blockquote", "span", "a", "div") && it.children().isEmpty() && it.childNodes().none { n -> n is TextNode } }.forEach { it.appendChild(TextNode("")) }
        visit(document.body(), 0)
        require(nodes.size <= 2_000)
    }
    fun segments() = nodes.mapIndexed { index, node -> RichSegment(index, node.parent()?.nodeName().orEmpty(), node.wholeText) }
    fun edit(id: Int, text: String) { require(id in nodes.indices && text.length <= 60_000); nodes[id].text(text); dirty = true }
    fun media(): List<Pair<String,String>> = document.body().select("img,video,source").map { it.tagName() to it.attr("src") }.distinct()
    /**
     * An unedited document returns the original wire string exactly; an edited one reserializes
     * the body without pretty printing and puts the prefix back.
     */
    fun result(): String = if (!dirty) original else prefix + document.body().html()
    companion object {
        const val prefix = "<!--swyhub:rich:v1-->"
        // False only when the body text is blank while an img, video or source element is present.
        fun safeToSubmit(wire: String): Boolean = document(wire).body().let { it.wholeText().isNotBlank() || it.select("img,video,source").isEmpty() }
        fun open(wire: String) = RichDocument(wire, document(wire))
        fun text(wire: String) = document(wire).body().wholeText()
        // Signatures skip text nodes, so two wire strings that differ only in text compare equal;
        // e.g. <a href=x class=y>t</a> contributes <a:class=y|href=x> and </a>.
        fun preservesStructure(edited: String, fresh: String): Boolean = edited == fresh || signature(edited) == signature(fresh)
        private fun signature(wire: String): List<String> = mutableListOf<String>().also { signatureVisit(it, document(wire).body()) }
        private fun signatureVisit(result: MutableList<String>, node: Node) { if (node is TextNode) return; if (node !is org.jsoup.nodes.Element) { result += node.outerHtml(); return }; result += "<${node.tagName()}:${node.attributes().asList().sortedBy(Attribute::key).joinToString("|"){"${it.key}=${it.value}"}}>"; node.childNodes().forEach { signatureVisit(result, it) }; result += "</${node.tagName()}>" }
        // Parses the wire format and rejects trees that are too deep or have too many nodes.
        private fun document(wire: String): Document { require(wire.startsWith(prefix) && wire.toByteArray().size <= 60_000); return Jsoup.parseBodyFragment(wire.removePrefix(prefix)).also { it.outputSettings().prettyPrint(false); val stack=ArrayDeque<Pair<Node,Int>>(); stack += it.body() to 0; var nodes=0; while(stack.isNotEmpty()){ val (node,depth)=stack.removeLast(); require(depth<=128 && ++nodes<=10_000); node.childNodes().forEach{stack += it to depth+1} } } }
    }
    /**
     * Keeps non-blank text and exactly empty placeholder text, but drops whitespace-only runs;
     * text whose parent is script or style never becomes a segment.
     */
    private fun visit(node: Node, depth: Int) { require(depth<=128); if(node is TextNode && node.parent()?.nodeName() !in setOf("script","style")){ val text = node.wholeText; if(text.isBlank()) { if (text.isEmpty()) nodes += node } else nodes += node }; node.childNodes().forEach { visit(it, depth+1) } }
}
