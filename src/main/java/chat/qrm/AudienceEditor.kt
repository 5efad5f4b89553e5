/*
 * Summarises and edits who may see something: either anyone, or a list of rules of which any one
 * admits a viewer. The editor never mutates the audience it is given. It builds a new Audience
 * from its rule list and hands it to onChange, so the caller must feed the result back in to see
 * it. A local picking string chooses which picker dialog is open. Every pick goes through one add
 * lambda, which closes the picker and appends the rule only if it is new. The tribe picker filters
 * the starter tags by the typed query and can also offer the normalized query itself as a new tag.
 */
package chat.qrm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One line for an audience: anyone, only me, its single rule, or how many rules it has. */
fun audienceSummary(audience: Audience): String = when {
    // Everyone is checked first, so its summary never depends on the rule list.
    audience is Audience.Everyone -> Copy.AUDIENCE_PUBLIC
    // An empty rule list admits nobody else; removing the last rule in the editor lands here.
    audience.ruleList.isEmpty() -> Copy.AUDIENCE_ONLY_ME
    // One rule shows that rule's own label; three rules fall to the else branch, which passes 3 to
    // audienceRuleCount.
    audience.ruleList.size == 1 -> ruleLabel(audience.ruleList[0])
    else -> Copy.audienceRuleCount(audience.ruleList.size)
}

/**
 * Address rules show the masked address, tribes show the tag itself, and rooms show a label built
 * from the room id.
 */
private fun ruleLabel(rule: AudienceRule): String = when (rule) {
    is AudienceRule.Buddies -> Copy.AUDIENCE_RULE_BUDDIES
    is AudienceRule.Tribe -> rule.tag
    is AudienceRule.Address -> Brand.mask(rule.address)
    is AudienceRule.Room -> Copy.audienceRuleRoom(rule.roomId)
}

/**
 * Edits an audience: anyone, or a list of rules of which any one admits. Nothing is saved here;
 * every change goes to [onChange]. [rooms] are (room id, title) pairs.
 */
@Composable
fun AudienceEditor(
    audience: Audience,
    onChange: (Audience) -> Unit,
    rooms: List<Pair<String, String>>,
    buddies: List<Buddy>,
) {
    // Holds "address", "room", "tribe" or null for none; the when at the end turns it into a
    // dialog.
    var picking by remember { mutableStateOf<String?>(null) }
    // A snapshot for this composition; add and remove build new lists from it and leave it
    // unchanged.
    val rules = audience.ruleList
    // A rule already in the list is not added twice.
    val add: (AudienceRule) -> Unit = { rule -> picking = null; if (rule !in rules) onChange(Audience.Rules(rules + rule)) }
    Column {
        Label(Copy.AUDIENCE_TITLE)
        // The switch is on exactly when the audience is Everyone.
        SettingRow(Copy.AUDIENCE_PUBLIC, audienceSummary(audience)) {
            // Leaving "anyone" starts from buddies only.
            Switch(audience is Audience.Everyone, { onChange(if (it) Audience.Everyone else Audience.BuddiesOnly) })
        }
        // The rule list and add buttons appear only for a rule-based audience; with Everyone they
        // are hidden.
        if (audience is Audience.Rules) {
            Spacer(Modifier.height(8.dp))
            Label(Copy.AUDIENCE_RULES)
            Caption(Copy.AUDIENCE_ADDITIVE)
            if (rules.isEmpty()) Caption(Copy.AUDIENCE_EMPTY)
            rules.forEach { rule ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(ruleLabel(rule), Modifier.weight(1f), color = tokens.text, style = MaterialTheme.typography.bodyLarge)
                    // Removal sends Rules(rules - rule); removing the only rule sends an empty
                    // list, which the summary then shows as only me.
                    RoundIconButton(Icons.Filled.Close, Copy.AUDIENCE_REMOVE, { onChange(Audience.Rules(rules - rule)) })
                }
            }
            // The soft-tribe caption shows only when the audience's enforced flag is false.
            if (!audience.enforced) Caption(Copy.AUDIENCE_TRIBE_SOFT)
            Spacer(Modifier.height(8.dp))
            FlowRow(spacing = 6.dp) {
                // Disabled once a Buddies rule exists, though add would also skip a duplicate.
                PillButton(Copy.AUDIENCE_ADD_BUDDIES, { add(AudienceRule.Buddies) }, enabled = AudienceRule.Buddies !in rules)
                // The address and room pickers are disabled with nothing to list; the tribe picker
                // stays enabled because a tag can be typed.
                PillButton(Copy.AUDIENCE_ADD_ADDRESS, { picking = "address" }, enabled = buddies.isNotEmpty())
                PillButton(Copy.AUDIENCE_ADD_ROOM, { picking = "room" }, enabled = rooms.isNotEmpty())
                PillButton(Copy.AUDIENCE_ADD_TRIBE, { picking = "tribe" })
            }
        }
    }
    // Drawn outside the Column. Dismissing sets picking to null, and add does the same on a pick,
    // so either path closes the dialog.
    when (picking) {
        "address" -> PickerDialog(Copy.AUDIENCE_ADD_ADDRESS, buddies.map { it.address to PersonName.text(it.address) },
            { picking = null }) { add(AudienceRule.Address(it)) }
        "room" -> PickerDialog(Copy.AUDIENCE_ADD_ROOM, rooms, { picking = null }) { add(AudienceRule.Room(it)) }
        "tribe" -> TribePickerDialog(audience.tribes, { picking = null }) { add(AudienceRule.Tribe(it)) }
    }
}

/** A dialog listing (value, label) pairs; a tap hands the value to [onPick]. */
@Composable
internal fun PickerDialog(title: String, items: List<Pair<String, String>>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Cancel only dismisses; choosing an item is the only way a value leaves this dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(items.size, contentType = PickerDialogItemContentType(PickerDialogNullContentType, items)) {
                    PickerDialogItemContent(items, onPick)(this, it)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Choose a tribe: the typed tag (normalized, never a reserved one) first, then the starter tags
 * that match. [tribes] already chosen are not offered again.
 */
@Composable
fun TribePickerDialog(tribes: List<String>, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    // An empty query matches every starter tag not yet chosen, since each string contains "". A
    // query of " Ro " is reduced to "ro" first.
    val matches = Tribes.starter.filter { it !in tribes && it.contains(query.trim().lowercase()) }
    // normalize may return null, in which case no typed row appears. The row is also hidden for
    // reserved tags, tags already listed as matches, and tags already chosen.
    val typed = Tribes.normalize(query)?.takeIf { it !in Tribe.reserved && it !in matches && it !in tribes }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Copy.TRIBE_PICK_TITLE) },
        text = {
            Column {
                // The query is kept exactly as typed; trimming and lowercasing happen only when it
                // is filtered.
                GlassInput(query, { query = it }, Copy.TRIBE_PICK_PLACEHOLDER)
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // The typed tag, when there is one, is listed above the starter matches.
                    typed?.let { tag -> item { TribeTypedItem(onSelect, tag)(this) } }
                    items(matches.size, contentType = TribeItemContentType(TribeNullContentType, matches)) {
                        TribeItemContent(matches, onSelect)(this, it)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
