/*
 * Turns server-rendered supplier pages into validated drafts, and checks a kept draft against a
 * freshly read one before building the fields to post. product and submission parse HTML with
 * Jsoup and fail through require when the page structure differs from what they expect. product
 * yields a ProductDraft; a later re-read yields a fresh one, and productFields compares the two.
 * After posting, productReceipt reads the redirect target and submissionReceipt reads the reply
 * page. productPath and submissionPath build the relative URLs that these pages are fetched from.
 */
package com.dorvaren.android.data

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Holds no mutable state, so results depend only on the arguments. Failures surface as
 * IllegalArgumentException from require, or IllegalStateException from error.
 */
object MemberEditors {
    /**
     * Only these keys are accepted as product fields, and each value becomes the field's display
     * label.
     */
    private val labels = mapOf("product_name" to "产品名称 / Product name", "description" to "产品介绍 / Description", "product_features" to "产品特点 / Features", "product_advantages" to "产品优势 / Advantages", "remark" to "备注 / Notes", "brand_name" to "品牌 / Brand", "category_id" to "分类 / Category")
    // Accepts only a same-page POST form carrying exactly one well-formed CSRF token.
    private fun formSafe(form: Element): Unit { require(form.tagName() == "form" && form.attr("method").equals("post", true) && form.attr("action").isEmpty()); val csrf = form.select("input[name=csrf]"); require(csrf.size == 1 && csrf.single().attr("value").matches(Regex("[a-f0-9]{48}"))) { "安全验证已失效，请重新读取" } }
    /**
     * Reads one input, textarea or select into an EditorField, capturing the limits that values()
     * later enforces.
     */
    private fun field(n: Element, name: String, label: String): EditorField {
        val options = n.select("option").map { it.attr("value") to it.text() }
        // Option values must be unique so that values() can match a submitted value to exactly one
        // option.
        require(options.size <= 1000 && options.map{it.first}.distinct().size == options.size)
        // A missing or non-numeric maxlength defaults to 16000 for a textarea and 1000 for
        // anything else.
        val max = n.attr("maxlength").toIntOrNull() ?: if (n.tagName() == "textarea") 16000 else 1000
        // Number inputs ignore minlength, so an input with type=number and minlength=3 still gets
        // min 0.
        val min = if (n.tagName() == "input" && n.attr("type") == "number") 0 else n.attr("minlength").toIntOrNull() ?: 0
        // Keeps min..max non-empty, so the length check in values() is always satisfiable.
        require(max in 1..100_000 && min in 0..max)
        // A select takes its selected option, then its first option, then an empty string when it
        // has no options.
        val value = when(n.tagName()){ "textarea"->n.text(); "select"->n.selectFirst("option[selected]")?.attr("value") ?: options.firstOrNull()?.first.orEmpty(); else->n.attr("value") }
        return EditorField(name,label,value,max,min,n.hasAttr("required"),n.tagName()=="textarea",options,n.attr("type").ifEmpty{"text"})
    }
    fun product(html: String): ProductDraft {
        val document = Jsoup.parse(html)
        // Requires exactly one root element, so an unexpected page such as a login page is
        // rejected.
        val roots = document.select("#supplier-native-v2"); require(roots.size == 1) { "产品中心返回格式不兼容或没有权限" }; val root = roots.single()
        require(root.attr("data-scope") in setOf("personal","company"))
        val editors = root.select("#supplier-center-editor")
        // There may be no editor at all, for example on a pure listing page; in that case id,
        // version and fields stay empty.
        require(editors.size <= 1); val editor = editors.firstOrNull(); editor?.let(::formSafe)
        val status = root.attr("data-status")
        require(status.isEmpty() || status in setOf("draft","pending","verification","published","rejected"))
        val actions = editor?.select("button[name=action]:not([disabled])")?.map{it.attr("value")}.orEmpty()
        val editing = "save" in actions && status !in setOf("pending","verification")
        val fields = editor?.select("[data-product-field]")?.map{val key=it.attr("data-product-field"); require(key in labels); field(it,key,labels.getValue(key))}.orEmpty()
        require(fields.map{it.name}.distinct().size == fields.size)
        // A create form is any form under the root with an enabled create button, whether or not
        // it is the editor form.
        val createForms = root.select("form").filter{it.selectFirst("button[name=action][value=create]:not([disabled])")!=null}
        require(createForms.size <= 1)
        val createForm = createForms.firstOrNull(); createForm?.let(::formSafe)
        val creation = createForm?.selectFirst("input[name=creation_key]")?.attr("value").orEmpty()
        require(createForm == null || creation.matches(Regex("[a-f0-9]{32}")))
        val lang = root.attr("data-language").ifEmpty{"zh"}; require(lang in setOf("zh","en"))
        // Keeps only exact relative item links with a positive id, taking the first link text for
        // each id.
        val links = root.select("a[href]").mapNotNull{ Regex("^/supplier/native\\.php\\?lang=(zh|en)&item=([1-9][0-9]*)$").matchEntire(it.attr("href"))?.groupValues?.get(2)?.toLong()?.to(it.text())}.distinctBy{it.first}
        require(links.size <= 100)
        // A previous or next value of 0 means that neighbour is absent.
        val page = root.attr("data-page").ifBlank{"1"}.toInt(); val previous = root.selectFirst("#previous-products")?.attr("data-page")?.toIntOrNull() ?: 0; val next = root.selectFirst("#next-products")?.attr("data-page")?.toIntOrNull() ?: 0
        // For page 3, only a previous of 2 and a next of 4 are accepted.
        require(page>0 && (previous == 0 || previous == page-1) && (next == 0 || next == page+1))
        return ProductDraft(editor?.productInput("product_id")?:0,editor?.productInput("version")?:0,creation,createForm!=null,editing,editing && "publish" in actions,editing && "submit_private" in actions,root.attr("data-scope")=="personal",status,lang,page,previous,next,links,fields,root.selectFirst("#supplier-native-policy")?.text().orEmpty(),root.selectFirst("#supplier-native-translations")?.text().orEmpty())
    }
    /**
     * toLong throws on a non-numeric value, and require rejects a zero or negative one.
     */
    private fun Element.productInput(name: String): Long { val values=select("input[name=$name]"); require(values.size==1); val value=values.single().attr("value").toLong(); require(value>0); return value }
    fun productPath(lang: String, id: Long = 0, page: Int = 1): String { require(lang in setOf("zh","en") && id>=0 && page>0); return "/supplier/native.php?lang=$lang" + if(id>0)"&item=$id" else "&page=$page" }
    /**
     * Each edited value is judged by the fresh page's rules: required, length, option membership
     * and a positive number. For example, "0" fails a number field while "1.5" passes.
     */
    fun values(edited: List<EditorField>, fresh: List<EditorField>): Map<String,String> { require(edited.map{it.name}.toSet() == fresh.map{it.name}.toSet()) { "表单字段已变化，请重新读取" }; return fresh.associate{ old-> val value=edited.single{it.name==old.name}.value; require(!old.required || value.isNotBlank()) { "请检查 ${old.label}" }; require(value.length in old.min..old.max) { "请检查 ${old.label}" }; require(old.options.isEmpty() || old.options.any{it.first==value}) { "请检查 ${old.label}" }; if(old.type=="number" && value.isNotBlank()) require(value.toBigDecimalOrNull()?.let{it>BigDecimal.ZERO}==true); old.name to value } }
    /**
     * draft holds the user's edits, and fresh is a re-read of the same page taken just before
     * posting.
     */
    fun productFields(draft: ProductDraft, fresh: ProductDraft, action: String): Map<String,String> {
        require(action in setOf("create","save","publish","submit_private"))
        // Creation sends only the key from the kept draft; field values are not sent.
        if (action == "create") { require(fresh.canCreate && draft.personal == fresh.personal && draft.creationKey.matches(Regex("[a-f0-9]{32}"))); return mapOf("action" to action, "creation_key" to draft.creationKey) }
        // A changed version or scope means the page moved on since it was read, so the post is
        // refused.
        require(draft.id > 0 && draft.id == fresh.id && draft.version == fresh.version && draft.personal == fresh.personal && when(action){ "publish" -> fresh.canPublish; "submit_private" -> fresh.canSubmitPrivate; else -> fresh.editable}) { "草稿版本或权限已变化，请重新读取" }
        val values = values(draft.fields,fresh.fields)
        // The payload JSON has the form {"product":{name:value,...},"specs":[]}.
        return mapOf("action" to action, "product_id" to draft.id.toString(), "version" to draft.version.toString(), "payload" to JSONObject().put("product", JSONObject(values as Map<*, *>)).put("specs", JSONArray()).toString())
    }
    /**
     * An id of 0 stands for a newly created product and accepts any item id; the id parsed from
     * the location is returned.
     */
    fun productReceipt(location: String, lang: String, id: Long): Long { val match=Regex("^/supplier/native\\.php\\?lang=(zh|en)&item=([1-9][0-9]*)$").matchEntire(location) ?: error("保存结果未确认，请刷新状态"); require(match.groupValues[1]==lang && (id==0L || match.groupValues[2].toLong()==id)); return match.groupValues[2].toLong() }
    /**
     * "quote" gives /zh/prices/submit/ and "news" gives /zh/news/submit/, always under zh.
     */
    fun submissionPath(kind: String): String { require(kind in setOf("news","quote")); return "/zh/${if(kind=="quote")"prices" else "news"}/submit/" }
    /**
     * Calls submissionPath only to validate kind. Hidden inputs are skipped as fields, so
     * expected_updated is read from the form directly. A label's own text names its field, and the
     * control's name is used when that text is blank.
     */
    fun submission(html: String, kind: String): SubmissionDraft { submissionPath(kind); val forms = Jsoup.parse(html).select("form").filter { if(kind=="quote") it.hasClass("price-form") else it.selectFirst("textarea[name=body]")!=null }; require(forms.size == 1) { "当前账号暂不能提交此内容，请检查登录和授权" }; val form = forms.single(); formSafe(form); val fields=form.select("label").mapNotNull{val n=it.selectFirst("input,textarea,select") ?: return@mapNotNull null; val key=n.attr("name"); if(n.attr("type") in setOf("file","hidden") || key.isEmpty() || '[' in key) null else {require(key.matches(Regex("[a-z][a-z0-9_]{0,60}")) && key !in setOf("csrf","action","password")); field(n,key,it.ownText().ifBlank{key})}}; require(fields.isNotEmpty()&&fields.size<=80&&fields.map{it.name}.distinct().size==fields.size); return SubmissionDraft(kind,fields,form.selectFirst("input[name=expected_updated]")?.attr("value").orEmpty()) }
    // Trusts the publication header only when the page notices agree with it; without a header the notices alone decide.
    fun submissionReceipt(reply: HttpReply): String { if(reply.status!=200) return ""; val page=Jsoup.parse(reply.body); if(page.select(".error").any{it.text().isNotBlank()}) return ""; val notices=page.select(".notice").map{it.text()}; val published=notices.any{it.matches(Regex("^(?:发布成功，内容已公开显示。|Published successfully\\. Your content is now visible\\.|Automatically approved\\. Your content is now published\\.)$"))}; val pending=notices.any{it.contains("已提交审核")||it.contains("submitted for review",true)}; val saved=notices.any{it.matches(Regex("^(?:内容已保存。|Content saved\\.)$"))}; return when(reply.headers["x-hub-publication-status"].orEmpty()){"published"->if((!published&&!saved)||pending)"" else "published";"pending","verification"->if((!pending&&!saved)||published)"" else reply.headers["x-hub-publication-status"]!!;"" -> if(published)"published" else if(pending)"pending" else ""; else -> ""} }
}
