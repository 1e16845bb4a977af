/*
 * Builds the parent-side voiceprint screens in Compose. It has an entry card for the parent home
 * page and a flow that swaps between a hub page, a consent page, a child then adult enrollment
 * pass, a try-it page and a delete confirmation. VoiceprintFlow keeps the current page in
 * remembered state, and every page callback just reassigns it, so navigation is one state write.
 * The VoiceprintHub and snapshot passed in are the only data shared across pages. The enrollment
 * and try-it pages each own an EnrollmentRecorder: they start it after a microphone permission
 * check, read PCM back on stop, then call the hub. Sizes, colors and layout switch on
 * FormFactor.isTablet() through the shared private helpers at the end.
 */
package me.rensalio.xiaotonghua.ui.parent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.layout.TabletScrollColumn
import me.rensalio.xiaotonghua.ui.theme.*
import me.rensalio.xiaotonghua.voiceprint.EnrollResult
import me.rensalio.xiaotonghua.voiceprint.EnrollmentRecorder
import me.rensalio.xiaotonghua.voiceprint.IdentifyResult
import me.rensalio.xiaotonghua.voiceprint.PcmEnergy
import me.rensalio.xiaotonghua.voiceprint.SpeakerThresholds
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub
import me.rensalio.xiaotonghua.voiceprint.VoiceprintRole
import me.rensalio.xiaotonghua.voiceprint.VoiceprintSnapshot

/**
 * 家长中心 → 声纹。
 *
 * 入口是一张总览卡，点开走几步：总览 → 知情说明 → 录孩子 → 录自己 → 试一试 → 删除
 * 确认。模型不可用时入口仍在，并在总览页给出提示。返回键由本子树自己处理。
 */


/** 家长中心首页的总览卡：点开进入声纹页，显示状态与孩子的注册日期。 */
@Composable
fun VoiceprintEntryCard(snapshot: VoiceprintSnapshot, onOpen: () -> Unit, compact: Boolean) {
    // Compact mode uses the phone palette; the other mode uses the landscape palette.
    val titleColor = if (compact) Ink else LandInk
    val bodyColor = if (compact) InkSoft else InkMuted
    // When ready, the status line shows the child's enrollment day. A null timestamp becomes 0,
    // and formatDay turns 0 into an empty string, so the date slot is blank rather than showing
    // the epoch start.
    val status = if (snapshot.isReady) {
        stringResource(R.string.vp_entry_on, formatDay(snapshot.childEnrolledAt ?: 0L))
    } else {
        stringResource(R.string.vp_entry_off)
    }
    // Only the non-compact card adds its own padding. In compact mode the container around it
    // handles spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (compact) Modifier else Modifier.padding(horizontal = 8.dp, vertical = 20.dp)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the open link. Long hints then
        // wrap instead of pushing the link off the row.
        Column(
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.vp_entry_title),
                color = titleColor,
                fontSize = if (compact) 16.sp else 28.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = BodySans,
            )
            Spacer(Modifier.height(if (compact) 4.dp else 8.dp))
            Text(
                status,
                color = bodyColor,
                fontSize = if (compact) 12.sp else 21.sp,
                fontFamily = BodySans,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.vp_entry_hint),
                color = bodyColor,
                fontSize = if (compact) 12.sp else 21.sp,
                fontFamily = BodySans,
                lineHeight = if (compact) 18.sp else 32.sp,
            )
        }
        // The open link is the only clickable part of the card; taps anywhere else on the row do
        // nothing.
        Text(
            stringResource(R.string.vp_entry_open),
            modifier = Modifier.penClick(onOpen),
            color = if (compact) CoralDeep else AccentDeep,
            fontSize = if (compact) 13.sp else 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = BodySans,
        )
    }
}

/** 声纹整子树。 */
@Composable
fun VoiceprintFlow(
    hub: VoiceprintHub,
    snapshot: VoiceprintSnapshot,
    onBack: () -> Unit,
) {
    // The page is plain remembered state, not saveable state. It survives recomposition but is
    // lost when this subtree leaves composition, so re-entering starts on the hub.
    var page by remember { mutableStateOf(VpPage.Hub) }
    // 声纹自管返回：非首页退回首页，首页才交给宿主。
    BackHandler {
        // Every non-hub page goes straight back to the hub. For example, back from EnrollAdult
        // lands on Hub, not EnrollChild. The host's onBack runs only from the hub itself.
        if (page == VpPage.Hub) onBack() else page = VpPage.Hub
    }
    when (page) {
        VpPage.Hub -> {
            // Availability is read again on each recomposition of the hub branch. When false, the
            // hub still renders its actions and only adds a warning line.
            val modelReady = hub.runtime.available
            HubPage(
                snapshot = snapshot,
                modelReady = modelReady,
                onEnroll = { page = VpPage.Consent },
                onTry = { page = VpPage.Try },
                onDelete = { page = VpPage.Delete },
                onBack = onBack,
            )
        }
        // Consent sits in front of child enrollment, so both the enroll and re-record actions pass
        // through it each time.
        VpPage.Consent -> ConsentPage(
            onAgree = { page = VpPage.EnrollChild },
            onBack = { page = VpPage.Hub },
        )
        // The child pass leads into the adult pass, and finishing the adult pass returns to the
        // hub. Backing out of either pass returns straight to the hub without running the other
        // one.
        VpPage.EnrollChild -> EnrollPage(
            hub = hub,
            role = VoiceprintRole.Child,
            onDone = { page = VpPage.EnrollAdult },
            onBack = { page = VpPage.Hub },
        )
        VpPage.EnrollAdult -> EnrollPage(
            hub = hub,
            role = VoiceprintRole.Adult,
            onDone = { page = VpPage.Hub },
            onBack = { page = VpPage.Hub },
        )
        // enrolled is read from the snapshot at this point. TryPage shows no record controls when
        // it is false.
        VpPage.Try -> TryPage(
            hub = hub,
            enrolled = snapshot.isReady,
            onBack = { page = VpPage.Hub },
        )
        // deleteAll runs before the page switches back. The hub page shows the result only once
        // the caller supplies an updated snapshot, because snapshot is a parameter here.
        VpPage.Delete -> DeletePage(
            onConfirm = {
                hub.deleteAll()
                page = VpPage.Hub
            },
            onBack = { page = VpPage.Hub },
        )
    }
}

// ----- 声纹首页 -----

@Composable
private fun HubPage(
    snapshot: VoiceprintSnapshot,
    modelReady: Boolean,
    onEnroll: () -> Unit,
    onTry: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
) {
    // Every section is stacked inside VpScaffold's content column, so the order of calls below is
    // the order on screen.
    VpScaffold(title = stringResource(R.string.vp_hub_title), onBack = onBack) {
        Text(
            stringResource(R.string.vp_hub_body),
            color = bodyColor(),
            fontSize = bodySize(),
            fontFamily = BodySans,
            lineHeight = lineHeight(),
        )
        // 模型不可用时给出提示。
        if (!modelReady) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.vp_hub_missing_model),
                color = CoralDeep,
                fontSize = bodySize(),
                fontFamily = BodySans,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Each date line appears only when its timestamp is non-null. formatDay returns "" for
        // zero or negative values, so such a timestamp still draws the line with a blank date.
        snapshot.childEnrolledAt?.let {
            Text(
                stringResource(R.string.vp_hub_child_date, formatDay(it)),
                color = bodyColor(),
                fontSize = bodySize(),
                fontFamily = BodySans,
            )
        }
        snapshot.adultEnrolledAt?.let {
            Text(
                stringResource(R.string.vp_hub_adult_date, formatDay(it)),
                color = bodyColor(),
                fontSize = bodySize(),
                fontFamily = BodySans,
            )
        }
        Spacer(Modifier.height(20.dp))
        // The label changes to re-record once the snapshot is ready. Both labels call onEnroll,
        // which opens the consent page.
        VpAction(
            if (snapshot.isReady) {
                stringResource(R.string.vp_hub_rerecord)
            } else {
                stringResource(R.string.vp_hub_enroll)
            },
            onEnroll,
        )
        Spacer(Modifier.height(12.dp))
        // 未充分注册时「试一试」置灰，并提示先录好声纹。
        if (snapshot.isReady) {
            VpAction(stringResource(R.string.vp_hub_try), onTry)
        } else {
            // A disabled VpAction drops its click modifier entirely, so onTry is passed here but
            // cannot fire.
            VpAction(stringResource(R.string.vp_hub_try), onTry, enabled = false)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.vp_try_need_enroll),
                color = bodyColor(),
                fontSize = bodySize(),
                fontFamily = BodySans,
                lineHeight = lineHeight(),
            )
        }
        // Delete depends on isEmpty, not on isReady. Its visibility therefore follows a different
        // condition from the try button above.
        if (!snapshot.isEmpty) {
            // 删除前还要再确认一次。
            Spacer(Modifier.height(12.dp))
            VpAction(stringResource(R.string.vp_hub_delete), onDelete)
        }
    }
}

// ----- 知情 + 同意 -----

@Composable
private fun ConsentPage(onAgree: () -> Unit, onBack: () -> Unit) {
    // Agreement lives only in this page's remembered state, so the box starts unchecked every time
    // consent is entered.
    var agreed by remember { mutableStateOf(false) }
    VpScaffold(title = stringResource(R.string.vp_consent_title), onBack = onBack) {
        // The purpose line uses the title color so it stands out from the body-colored lines below
        // it.
        Text(stringResource(R.string.vp_consent_purpose), color = titleColor(), fontSize = bodySize(), fontFamily = BodySans, lineHeight = lineHeight())
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.vp_consent_local), color = bodyColor(), fontSize = bodySize(), fontFamily = BodySans, lineHeight = lineHeight())
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.vp_consent_no_wav), color = bodyColor(), fontSize = bodySize(), fontFamily = BodySans, lineHeight = lineHeight())
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.vp_consent_delete), color = bodyColor(), fontSize = bodySize(), fontFamily = BodySans, lineHeight = lineHeight())
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.vp_consent_error), color = bodyColor(), fontSize = bodySize(), fontFamily = BodySans, lineHeight = lineHeight())
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.vp_consent_not_auth), color = bodyColor(), fontSize = bodySize(), fontFamily = BodySans, lineHeight = lineHeight())
        Spacer(Modifier.height(20.dp))
        // The check row is the only place agreed changes; the toggle value comes back through this
        // callback.
        VpConsentCheck(checked = agreed, onCheckedChange = { agreed = it })
        Spacer(Modifier.height(20.dp))
        // Next stays disabled until agreed is true. Until then VpAction attaches no click handler.
        VpAction(stringResource(R.string.vp_consent_next), onAgree, enabled = agreed)
        Spacer(Modifier.height(8.dp))
        VpAction(stringResource(R.string.vp_consent_back), onBack)
    }
}

// ----- 录一人（三段） -----

@Composable
private fun EnrollPage(
    hub: VoiceprintHub,
    role: VoiceprintRole,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One recorder per page visit. remember keeps the same instance across recompositions, so
    // start, stop and discard all reach the object that holds the microphone.
    val recorder = remember { EnrollmentRecorder(ctx) }
    // Leaving the page any way, system back included, releases the microphone.
    DisposableEffect(recorder) { onDispose { recorder.discard() } }
    // step is the zero-based segment index, 0 to 2. It indexes both prompts and takes.
    var step by remember { mutableIntStateOf(0) }
    var recording by remember { mutableStateOf(false) }
    // note holds the latest hint or error text; null hides the line.
    var note by remember { mutableStateOf<String?>(null) }
    // takes is a plain list, not snapshot state, so changing it alone does not recompose. The UI
    // reads step and note, which are updated alongside it.
    val takes = remember { mutableListOf<ByteArray>() }

    // 每个角色三段各自的引导语。
    val prompts = when (role) {
        VoiceprintRole.Child -> listOf(
            R.string.vp_enroll_prompt_child_1,
            R.string.vp_enroll_prompt_child_2,
            R.string.vp_enroll_prompt_child_3,
        )
        VoiceprintRole.Adult -> listOf(
            R.string.vp_enroll_prompt_adult_1,
            R.string.vp_enroll_prompt_adult_2,
            R.string.vp_enroll_prompt_adult_3,
        )
    }

    // 麦克风权限：允许后开始录音，拒绝则提示。
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // This runs after the system dialog returns. runCatching turns a throwing start into
            // the microphone note instead of letting it escape the coroutine.
            scope.launch {
                runCatching { recorder.start() }
                    .onSuccess {
                        recording = true
                        note = null
                    }
                    .onFailure { note = ctx.getString(R.string.vp_enroll_mic) }
            }
        } else {
            // A denial shows the same microphone text as a failed start.
            note = ctx.getString(R.string.vp_enroll_mic)
        }
    }

    // Scaffold back calls discard before navigating, and the DisposableEffect calls discard again
    // when the page leaves composition.
    VpScaffold(
        title = if (role == VoiceprintRole.Child) {
            stringResource(R.string.vp_enroll_child_title)
        } else {
            stringResource(R.string.vp_enroll_adult_title)
        },
        onBack = { recorder.discard(); onBack() },
    ) {
        // Shows step + 1, so the first segment reads as 1.
        Text(
            stringResource(R.string.vp_enroll_step, step + 1),
            color = titleColor(),
            fontSize = bodySize(),
            fontFamily = BodySans,
        )
        Spacer(Modifier.height(8.dp))
        // step only grows while it is below 2, so this index never goes past the third prompt.
        Text(
            stringResource(prompts[step]),
            color = titleColor(),
            fontSize = bodySize(),
            fontFamily = BodySans,
            lineHeight = lineHeight(),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.vp_enroll_need_seconds),
            color = bodyColor(),
            fontSize = bodySize(),
            fontFamily = BodySans,
        )
        Spacer(Modifier.height(20.dp))
        // Recording state chooses which single button is shown: stop while recording, start
        // otherwise.
        if (recording) {
            Text(
                stringResource(R.string.vp_enroll_recording),
                color = CoralDeep,
                fontSize = bodySize(),
                fontFamily = BodySans,
            )
            Spacer(Modifier.height(12.dp))
            VpAction(stringResource(R.string.vp_enroll_stop), {
                scope.launch {
                    // A stop that throws yields an empty array. That array then goes through the
                    // same speech-length check as a real take.
                    val pcm = runCatching { recorder.stop() }.getOrDefault(ByteArray(0))
                    // recording is cleared before the length check, so the start button comes back
                    // even when the take is rejected.
                    recording = false
                    // A take with less measured speech than ENROLL_MIN_SEGMENT_MS is dropped
                    // without advancing step, so the same prompt has to be recorded again.
                    if (PcmEnergy.speechMs(pcm) < SpeakerThresholds.ENROLL_MIN_SEGMENT_MS) {
                        note = ctx.getString(R.string.vp_enroll_too_short)
                        return@launch
                    }
                    // This replaces or appends a take. Normally takes.size equals step, so the
                    // take is appended. After a Failed enrollment, step stays 2 and takes holds
                    // three items, so the retry replaces takes[2] instead of adding a fourth.
                    if (step < takes.size) takes[step] = pcm else takes.add(pcm)
                    note = null
                    // The first two accepted takes only advance the step. The third one triggers
                    // enrollment with all three.
                    if (step < 2) {
                        step += 1
                    } else {
                        // toList hands the hub a new list, so a later clear() does not change the
                        // list it received. TooShort wipes every take and restarts at segment 1.
                        // Failed keeps all three takes and step 2.
                        when (hub.enroll(role, takes.toList())) {
                            is EnrollResult.Ok -> onDone()
                            is EnrollResult.TooShort -> {
                                note = ctx.getString(R.string.vp_enroll_total_short)
                                takes.clear()
                                step = 0
                            }
                            is EnrollResult.Failed -> note = ctx.getString(R.string.vp_enroll_failed)
                        }
                    }
                }
            })
        } else {
            VpAction(stringResource(R.string.vp_enroll_start), {
                // Start goes through startRec, which gets setters so it can update this page's
                // recording and note state.
                startRec(ctx, scope, permission, recorder, { recording = it }, { note = it })
            })
        }
        // Any note is drawn in the warning color under the main button.
        note?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                it,
                color = CoralDeep,
                fontSize = bodySize(),
                fontFamily = BodySans,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Cancel does the same as scaffold back: discard the recorder, then return to the hub.
        VpAction(stringResource(R.string.vp_enroll_cancel), { recorder.discard(); onBack() })
    }
}

/** 开始录音；已授权直接开，未授权先问麦克风权限。 */
internal fun startRec(
    ctx: Context,
    scope: CoroutineScope,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    recorder: EnrollmentRecorder,
    setRecording: (Boolean) -> Unit,
    setNote: (String?) -> Unit,
) {
    // If permission is already granted, recording starts right away in the given scope. Otherwise
    // only the permission request is launched, and the launcher's own callback starts recording on
    // grant; this function does not wait for the result.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED
    ) {
        scope.launch {
            // runCatching turns a throwing start into a failure, which becomes the microphone
            // note.
            val started = runCatching { recorder.start() }
            if (started.isSuccess) {
                setRecording(true)
                setNote(null)
            } else {
                setNote(ctx.getString(R.string.vp_enroll_mic))
            }
        }
    } else {
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

// ----- 试一试：录一段，看识别结果 -----

@Composable
private fun TryPage(hub: VoiceprintHub, enrolled: Boolean, onBack: () -> Unit) {
    // Owns its own recorder, separate from the enrollment pages, and discards it the same way when
    // leaving.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val recorder = remember { EnrollmentRecorder(ctx) }
    // Leaving the page any way, system back included, releases the microphone.
    DisposableEffect(recorder) { onDispose { recorder.discard() } }
    var recording by remember { mutableStateOf(false) }
    // result holds the latest identification text. It is never reset to null, so once set it stays
    // and turns the start label into try-again.
    var result by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Grant handling is the same as on the enrollment page.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scope.launch {
                runCatching { recorder.start() }
                    .onSuccess {
                        recording = true
                        note = null
                    }
                    .onFailure { note = ctx.getString(R.string.vp_enroll_mic) }
            }
        } else {
            note = ctx.getString(R.string.vp_enroll_mic)
        }
    }
    VpScaffold(
        title = stringResource(R.string.vp_try_title),
        onBack = { recorder.discard(); onBack() },
    ) {
        Text(
            stringResource(R.string.vp_try_body),
            color = bodyColor(),
            fontSize = bodySize(),
            fontFamily = BodySans,
            lineHeight = lineHeight(),
        )
        // When not enrolled, only this warning is shown; the record controls below are left out
        // entirely.
        if (!enrolled) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.vp_try_need_enroll),
                color = CoralDeep,
                fontSize = bodySize(),
                fontFamily = BodySans,
            )
        }
        Spacer(Modifier.height(20.dp))
        if (enrolled) {
            if (recording) {
                VpAction(stringResource(R.string.vp_enroll_stop), {
                    scope.launch {
                        // A stop that throws hands identify an empty array.
                        val pcm = runCatching { recorder.stop() }.getOrDefault(ByteArray(0))
                        recording = false
                        // Child and Adult set the result text. TooShort and Failed only set note,
                        // so an earlier result stays on screen next to the new note.
                        when (hub.identify(pcm)) {
                            is IdentifyResult.Child -> result = ctx.getString(R.string.vp_try_result_child)
                            is IdentifyResult.Adult -> result = ctx.getString(R.string.vp_try_result_adult)
                            is IdentifyResult.TooShort -> note = ctx.getString(R.string.vp_try_too_short)
                            is IdentifyResult.Failed -> note = ctx.getString(R.string.vp_enroll_failed)
                        }
                    }
                })
            } else {
                VpAction(
                    if (result == null) {
                        stringResource(R.string.vp_enroll_start)
                    } else {
                        stringResource(R.string.vp_try_again)
                    },
                    {
                        // This is the same logic as startRec, written inline against this page's
                        // own state.
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            scope.launch {
                                runCatching { recorder.start() }
                                    .onSuccess {
                                        recording = true
                                        note = null
                                    }
                                    .onFailure { note = ctx.getString(R.string.vp_enroll_mic) }
                            }
                        } else {
                            permission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                )
            }
        }
        result?.let {
            Spacer(Modifier.height(16.dp))
            // The result uses the display font at 32sp on tablet and 22sp on phone, larger than
            // the body text.
            Text(it, color = titleColor(), fontSize = if (FormFactor.isTablet()) 32.sp else 22.sp, fontFamily = KuaiLe)
        }
        note?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = CoralDeep, fontSize = bodySize(), fontFamily = BodySans)
        }
    }
}

// ----- 删除确认 -----

@Composable
private fun DeletePage(onConfirm: () -> Unit, onBack: () -> Unit) {
    // Confirm calls the flow callback that runs deleteAll; cancel only returns to the hub.
    VpScaffold(title = stringResource(R.string.vp_delete_title), onBack = onBack) {
        Text(
            stringResource(R.string.vp_delete_body),
            color = bodyColor(),
            fontSize = bodySize(),
            fontFamily = BodySans,
            lineHeight = lineHeight(),
        )
        Spacer(Modifier.height(20.dp))
        VpAction(stringResource(R.string.vp_delete_confirm), onConfirm)
        Spacer(Modifier.height(12.dp))
        VpAction(stringResource(R.string.vp_delete_cancel), onBack)
    }
}

// ----- 子页骨架：手机单列带返回键与标题，平板上方标题栏带返回键 -----

@Composable
private fun VpScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // On phone, a non-scrolling PhoneColumn holds a back pill above an inner column that scrolls.
    // On tablet, the title and back button sit in TabletScrollColumn's header, with the content
    // below.
    if (!FormFactor.isTablet()) {
        PhoneColumn(scrollable = false, padded = false, horizontalAlignment = Alignment.Start) {
            VpBack(onBack)
            // weight(1f) gives the inner column the height left under the back pill.
            // verticalScroll then scrolls within a bounded height instead of an unbounded one.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 36.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.RecordVoiceOver, null, Modifier.size(22.dp), tint = CoralDeep)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        title,
                        color = Ink,
                        fontSize = 28.sp,
                        fontFamily = KuaiLe,
                    )
                }
                Spacer(Modifier.height(16.dp))
                content()
            }
        }
    } else {
        // Tablet content gets no scroll modifier here; it sits inside TabletScrollColumn with only
        // side and bottom padding.
        TabletScrollColumn(color = Bg, header = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 56.dp, top = 44.dp, end = 56.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    modifier = Modifier.weight(1f).padding(end = 16.dp),
                    color = LandInk,
                    fontSize = 36.sp,
                    fontFamily = HeadingSerif,
                )
                // The back button is placed at the end of the title row. The title's weight(1f)
                // takes the rest of the width, so the button keeps its natural size.
                VpBack(onBack, tablet = true)
            }
        }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 56.dp, end = 56.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    }
}

@Composable
private fun VpBack(onBack: () -> Unit, tablet: Boolean = false) {
    // clip comes before background and border, with the same radius, so the fill and outline share
    // the rounded shape. penClick follows, so the touch area covers that shape, and padding comes
    // last, inside the clickable area.
    Row(
        modifier = Modifier
            .then(if (tablet) Modifier else Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp))
            .clip(RoundedCornerShape(if (tablet) 36.dp else 20.dp))
            .background(Card)
            .border(if (tablet) 2.dp else 1.5.dp, if (tablet) Border else Line, RoundedCornerShape(if (tablet) 36.dp else 20.dp))
            .penClick(onBack)
            .padding(horizontal = if (tablet) 26.dp else 14.dp, vertical = if (tablet) 14.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null; the text label beside the icon names the button.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            null,
            modifier = Modifier.size(if (tablet) 24.dp else 16.dp),
            tint = if (tablet) LandInk else CoralDeep,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.vp_hub_back),
            color = if (tablet) LandInk else CoralDeep,
            fontSize = if (tablet) 22.sp else 14.sp,
            fontFamily = BodySans,
        )
    }
}

@Composable
private fun VpConsentCheck(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Tablet uses the accent color and larger sizes; phone uses coral and tighter spacing.
    val tablet = FormFactor.isTablet()
    val accent = if (tablet) AccentDeep else CoralDeep
    // The whole row is toggleable with Role.Checkbox. The Checkbox below therefore gets
    // onCheckedChange = null and only draws state, so the row has one click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(if (tablet) 20.dp else 12.dp))
            .border(if (tablet) 2.dp else 1.5.dp, if (checked) accent else if (tablet) Border else Line, RoundedCornerShape(if (tablet) 20.dp else 12.dp))
            .background(if (checked) AccentSoft else Card)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(horizontal = if (tablet) 18.dp else 12.dp, vertical = if (tablet) 16.dp else 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On tablet the box is scaled by 1.45 to sit with the larger text.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = if (tablet) Modifier.scale(1.45f) else Modifier,
            colors = CheckboxDefaults.colors(
                checkedColor = accent,
                uncheckedColor = if (tablet) LandInk else Ink,
                checkmarkColor = Card,
            ),
        )
        Spacer(Modifier.width(if (tablet) 12.dp else 8.dp))
        // The label takes the accent color when checked, matching the border and tinted
        // background.
        Text(
            stringResource(R.string.vp_consent_check),
            modifier = Modifier.weight(1f),
            color = if (checked) accent else titleColor(),
            fontSize = bodySize(),
            fontFamily = BodySans,
            lineHeight = lineHeight(),
        )
    }
}

@Composable
private fun VpAction(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    val accent = if (FormFactor.isTablet()) AccentDeep else CoralDeep
    // Disabled actions get no click modifier and use the body color, so they read as muted text.
    Text(
        text,
        modifier = Modifier.then(if (enabled) Modifier.penClick(onClick) else Modifier),
        color = if (enabled) accent else bodyColor(),
        fontSize = if (FormFactor.isTablet()) 22.sp else 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = BodySans,
    )
}

/**
 * These are shared phone and tablet tokens. For example, body text is 21sp with a 32sp line height
 * on tablet and 14sp with 22sp on phone.
 */
@Composable private fun titleColor() = if (FormFactor.isTablet()) LandInk else Ink
@Composable private fun bodyColor() = if (FormFactor.isTablet()) InkMuted else InkSoft
@Composable private fun bodySize() = if (FormFactor.isTablet()) 21.sp else 14.sp
@Composable private fun lineHeight() = if (FormFactor.isTablet()) 32.sp else 22.sp

private fun formatDay(epochMs: Long): String {
    // Zero or negative timestamps give an empty string. The entry card relies on this when
    // childEnrolledAt is null.
    if (epochMs <= 0L) return ""
    // The date is formatted as year-month-day in the device's default time zone. A new
    // SimpleDateFormat is made on each call, so no formatter instance is shared.
    return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(epochMs))
}
