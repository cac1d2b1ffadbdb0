/*
 * Exercises the rule objects over the shipped contract data: the operation and trade draft
 * factories, the brain task and chat request builders, the chat answer normalizer, and the list
 * and text policies behind watch later, engagement and social screens. Factories reject bad input
 * with IllegalArgumentException, and fails pins the exact message a screen would show. The
 * validate methods instead return a list of messages. The local helper functions have defaults
 * that form one valid input, so each failing case overrides a single field and hits a single rule.
 */
package com.quadelia.world.contracts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** C2: the rules that the screens' jobs rest on, with the asset data the app ships. */
class ContractRulesTest {
    /**
     * Shared by the operation and trade tests; its first supply is the catalog item the trade
     * cases build on.
     */
    private val operations = ContractCatalog.operations()

    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { block() }.message)

    @Test
    fun operationDraftFactory() {
        val policy = operations.draftPolicy
        fun draft(kind: String = "supply", target: String = "s-danggui", title: String = "当归货源", spec: String = "统货", qty: String = "5公斤", region: String = "甘肃", note: String = "", p: OperationDraftPolicy = policy) =
            OperationDraftFactory.create(p, kind, target, title, spec, qty, region, note)
        // Spaces around the title are trimmed, and the draft survives a JSON round trip unchanged.
        val ok = draft(title = " 当归货源 ")
        assertEquals("当归货源", ok.title)
        assertEquals(ok, OperationDraftFactory.fromJson(OperationDraftFactory.toJson(ok)))
        // validate reports a changed schema as one message instead of throwing.
        assertEquals(listOf("草稿协议不匹配"), OperationDraftFactory.validate(ok.copy(schema = "x"), policy))
        fails("未知业务草稿类型") { draft(kind = "sale") }
        // The policy itself is checked as well: one that does not keep drafts local is refused.
        fails("草稿只能保存在本机") { draft(p = policy.copy(persistence = "cloud")) }
        fails("关联对象编号不合规") { draft(target = " ") }
        // The limits these cases reach: title 1 to 60 characters, spec up to 160, region up to 40,
        // note up to 240.
        fails("名称长度应为 1 至 60 字") { draft(title = "名".repeat(61)) }
        fails("规格说明不能超过 160 字") { draft(spec = "规".repeat(161)) }
        fails("数量或地区字段过长") { draft(region = "地".repeat(41)) }
        fails("补充说明不能超过 240 字") { draft(note = "注".repeat(241)) }
        // Supply drafts need both spec and quantity; here the quantity is emptied.
        fails("供应与求购草稿必须填写规格和数量") { draft(qty = "") }
        // An inquiry with the default empty note fails, so that kind requires the note.
        fails("请填写需要人工复核的事项") { draft(kind = "inquiry") }
        // The two sensitive-content checks have separate messages: a link trips the first, and a
        // request to add a contact trips the second.
        fails("草稿不得包含链接、手机号、证件、病情或支付信息") { draft(note = "见 https://example.org") }
        fails("草稿不得包含邮箱、联系方式、详细地址或其他敏感信息") { draft(note = "加微信") }
    }

    @Test
    fun tradeDraftAmountAndCreate() {
        // amount multiplies quantity by price and rounds to cents, so 2.5 × 4.94 gives 12.35 and
        // 1.0 × 0.005 rounds up to 0.01; a NaN or negative quantity gives 0.
        assertEquals(12.35, TradeDraftFactory.amount(2.5, 4.94), 0.0)
        assertEquals(0.01, TradeDraftFactory.amount(1.0, 0.005), 0.0)
        assertEquals(0.0, TradeDraftFactory.amount(Double.NaN, 3.0), 0.0)
        assertEquals(0.0, TradeDraftFactory.amount(-2.0, 3.0), 0.0)
        val policy = ContractCatalog.tradeWorkspace().draftPolicy
        val supply = operations.supplies.first()
        // The first supply has a minimum order of 5, which is why a quantity of 4.0 fails below.
        assertEquals(5.0, TradeDraftFactory.minimumQuantity(supply), 0.0)
        fun input(spec: String = supply.spec, qty: Double = 5.0, price: Double = 30.0, region: String = supply.origin, note: String = "核对批次资料") =
            TradeDraftFactory.input(supply, spec, qty, price, region, "feed", "v1", note)
        fun create(kind: String = "inquiry", input: TradeOrderInput = input(), p: TradeDraftPolicy = policy, supplies: List<SupplyItem> = operations.supplies) =
            TradeDraftFactory.create(kind, input, p, supplies)
        val draft = create(input = input(note = " 核对批次资料 "))
        // 5 × 30.0 gives 150.0, and the note is trimmed.
        assertEquals(150.0, draft.amount, 0.0)
        assertEquals("核对批次资料", draft.note)
        assertEquals(listOf("交易草稿协议不匹配"), TradeDraftFactory.validate(draft.copy(schema = "x"), policy, operations.supplies))
        fails("未知交易草稿类型") { create(kind = "sale") }
        fails("交易草稿只能保存在本机") { create(p = policy.copy(status = "sent")) }
        // An empty supply catalog fails before any item check.
        fails("请选择有效的演示供应目录") { create(supplies = emptyList()) }
        fails("药材与供应目录不一致") { create(input = input().copy(herb = "黄芪")) }
        fails("规格需填写 2 至 80 个字符") { create(input = input(spec = "统")) }
        fails("地区需填写 2 至 40 个字符，不要填写详细地址") { create(input = input(region = "甘")) }
        fails("数量低于起订量或超过上限") { create(input = input(qty = 4.0)) }
        fails("演示单价需大于 0 且不超过 1,000,000") { create(input = input(price = 0.0)) }
        // input computes amount itself, so overwriting it with 1.0 breaks the quantity times price
        // check.
        fails("金额与数量、单价不一致") { create(input = input().copy(amount = 1.0)) }
        fails("请填写需要人工核对的说明") { create(input = input(note = "")) }
        fails("核对说明不能超过 160 个字符") { create(input = input(note = "注".repeat(161))) }
        fails("请勿填写链接、电话、证件、病情或支付信息") { create(input = input(note = "电话 13000000000")) }
        // The region carries a detailed-address phrase, so it is refused even though the note is
        // fine.
        fails("请勿填写邮箱、联系方式、详细地址或其他敏感内容") { create(input = input(region = "甘肃详细地址")) }
    }

    @Test
    fun brainTaskFactoryAndValidator() {
        val registry = ContractCatalog.registry()
        val task = BrainTaskFactory.create(BrainTaskSeed("feed", "v1", "当归切片"), registry)
        // A feed seed with no objective gets the evidence-audit type and a route of # followed by
        // the module id.
        assertEquals("evidence-audit" to "#feed", task.taskType to task.source.route)
        assertEquals(emptyList<String>(), BrainTaskValidator.validate(task))
        val market = BrainTaskFactory.create(BrainTaskSeed("market"), registry, " 整理当归货源的核对清单 ")
        // A market seed maps to source-checklist, and the given objective is trimmed.
        assertEquals("source-checklist" to "整理当归货源的核对清单", market.taskType to market.objective)
        fails("未知任务来源分区") { BrainTaskFactory.create(BrainTaskSeed("nowhere"), registry) }
        // With brainEnabled off on every module, the same feed seed is refused.
        val closed = registry.copy(modules = registry.modules.map { it.copy(brainEnabled = false) })
        fails("该分区不开放大脑任务入口") { BrainTaskFactory.create(BrainTaskSeed("feed"), closed) }
        val sensitive = "任务包不得包含链接、联系方式、证件、病情或支付等敏感信息"
        fails(sensitive) { BrainTaskFactory.create(BrainTaskSeed("feed"), registry, "记录病情变化的清单") }
        // The objective must be 8 to 600 characters, so two characters fail.
        fails("任务目标长度应为 8 至 600 字") { BrainTaskFactory.create(BrainTaskSeed("feed"), registry, "太短") }
        // Breaks four rules at once, including 13 context entries over the limit; validate lists
        // every message, in the order it checks them.
        val broken = task.copy(schema = "x", status = "sent", objective = "短", context = List(13) { task.context[0] })
        assertEquals(listOf("任务协议不匹配", "任务必须为待人工复核草稿", "任务目标长度不合规", "上下文或证据数量超限"), BrainTaskValidator.validate(broken))
        assertEquals(listOf(sensitive), BrainTaskValidator.validate(task.copy(objective = "参考 https://example.org 的资料")))
    }

    @Test
    fun brainChatRequestFactory() {
        val chat = ContractCatalog.chatContract()
        // The question is trimmed into a single user message and the given session id is kept;
        // without an id, one starting with local- is generated.
        val request = BrainChatRequestFactory.create(chat, "chat", "  你好  ", "s-1")
        assertEquals(listOf(BrainChatMessage("user", "你好")) to "s-1", request.messages to request.session_id)
        assertTrue(BrainChatRequestFactory.create(chat, "chat", "你好").session_id!!.startsWith("local-"))
        fails("未知对话场景") { BrainChatRequestFactory.create(chat, "nowhere", "你好") }
        // The shenfang scene exists but is refused with its own message.
        fails("当前不开放 AI 审方或处方收集") { BrainChatRequestFactory.create(chat, "shenfang", "你好") }
        val closed = chat.copy(scenes = chat.scenes.map { it.copy(demoEnabled = false) })
        fails("当前场景未开放界面联调") { BrainChatRequestFactory.create(closed, "chat", "你好") }
        fails("请输入联调文字") { BrainChatRequestFactory.create(chat, "chat", "  ") }
        fails("联调文字最多 500 字") { BrainChatRequestFactory.create(chat, "chat", "字".repeat(501)) }
        fails("任务包不得包含链接、联系方式、证件、病情或支付等敏感信息") { BrainChatRequestFactory.create(chat, "chat", "我的银行卡") }
        fails("会话标识不合规") { BrainChatRequestFactory.create(chat, "chat", "你好", "bad id") }
    }

    @Test
    fun brainChatResponseNormalizer() {
        // The answer ends in two source lines, one with a full-width colon and one with an ASCII
        // colon. normalize strips both and appends their values after the existing sources, with
        // no duplicates, so 乙 is not added twice.
        val response = BrainChatResponse("答案\n来源：甲\n来源: 乙 \n", "样例", listOf("乙", "丙"), false, null, "chat", "t")
        val normalized = BrainChatResponseNormalizer.normalize(response)
        assertEquals("答案" to listOf("乙", "丙", "甲"), normalized.answer to normalized.sources)
        // Only a trailing block of non-empty source lines moves.
        listOf("来源：甲\n答案", "答案\n来源： ").forEach { answer ->
            val kept = response.copy(answer = answer)
            // When nothing moves, normalize returns the very same object, hence assertSame.
            assertSame(kept, BrainChatResponseNormalizer.normalize(kept))
        }
    }

    @Test
    fun watchLaterPolicy() {
        // toggle adds a missing id and reports true, or removes a present one and reports false.
        assertEquals(WatchLaterUpdate(setOf("v1", "v2"), true), WatchLaterPolicy.toggle(setOf("v1"), "v2"))
        assertEquals(WatchLaterUpdate(setOf("v2"), false), WatchLaterPolicy.toggle(setOf("v1", "v2"), "v1"))
        // With a cap of 2, adding v3 drops the oldest id, v1, from the insertion-ordered set.
        assertEquals(listOf("v2", "v3"), WatchLaterPolicy.toggle(linkedSetOf("v1", "v2"), "v3", 2).ids.toList())
        // A blank id and a cap of 0 fail through require, hence Kotlin's default message.
        fails("Failed requirement.") { WatchLaterPolicy.toggle(emptySet(), " ") }
        fails("Failed requirement.") { WatchLaterPolicy.toggle(emptySet(), "v1", 0) }
    }

    @Test
    fun engagementTextPolicy() {
        assertEquals("山药", EngagementTextPolicy.clean(" 山药 ", 10))
        // appendRecent moves an existing item to the front and keeps at most the limit, so adding
        // d to a, b with a limit of 2 gives d, a.
        assertEquals(listOf("b", "a", "c"), EngagementTextPolicy.appendRecent(listOf("a", "b", "c"), "b", 3))
        assertEquals(listOf("d", "a"), EngagementTextPolicy.appendRecent(listOf("a", "b"), "d", 2))
    }

    @Test
    fun socialTextPolicy() {
        assertEquals("周末一起看直播", SocialTextPolicy.clean("  周末一起看直播 ", 200))
        // A phone-like run inside a longer number is not a phone number.
        assertEquals("批号 213000000000", SocialTextPolicy.clean("批号 213000000000", 200))
        fails("请输入文字内容") { SocialTextPolicy.clean("  ", 10) }
        fails("文字最多 5 字") { SocialTextPolicy.clean("一二三四五六", 5) }
        // Each sample trips a different pattern (link, mail address, phone, ID number,
        // verification code), and all of them share one message.
        listOf("看 www.example.org", "a@example.org", "打 13000000000", "证 123456789012345678", "发验证码").forEach {
            fails("请勿填写联系方式、链接、证件、病情或支付敏感内容") { SocialTextPolicy.clean(it, 200) }
        }
        val (a, b, c) = listOf("1", "2", "3").map { ChatMessage(it, "小禾", "好") }
        // append keeps only the newest messages up to the limit, so a drops off the front.
        assertEquals(listOf(b, c), SocialTextPolicy.append(listOf(a, b), c, 2))
    }
}
