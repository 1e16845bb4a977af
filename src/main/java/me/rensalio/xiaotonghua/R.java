package me.rensalio.xiaotonghua;

public final class R {
  private R() {}

  public static final class color {
    public static int coral = 0x7f020004;

    public static int cream = 0x7f020005;

    public static int ic_launcher_background = 0x7f020006;

    public static int teal = 0x7f020009;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;

    public static int xiaoan = 0x7f040014;

    private drawable() {}
  }

  public static final class font {
    public static int zcool_kuaile = 0x7f050000;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class raw {
    public static int xiaoan_system_prompt = 0x7f0a0000;

    public static int xiaoan_system_prompt_open = 0x7f0a0001;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;

    public static int asr_tts_bailian_note = 0x7f0b0002;

    public static int back_to_kid = 0x7f0b0003;

    public static int bailian_key = 0x7f0b0004;

    public static int bailian_key_help = 0x7f0b0005;

    public static int call_captions_hidden_hint = 0x7f0b0006;

    public static int call_captions_hidden_hint_short = 0x7f0b0007;

    public static int call_failed = 0x7f0b0008;

    public static int call_failed_retry = 0x7f0b0009;

    public static int call_listen_only = 0x7f0b000a;

    public static int call_show_captions = 0x7f0b0012;

    public static int call_xiaoan = 0x7f0b0013;

    public static int child_mode_body = 0x7f0b0014;

    public static int child_mode_off = 0x7f0b0015;

    public static int child_mode_on = 0x7f0b0016;

    public static int child_mode_title = 0x7f0b0017;

    public static int companion_name_hint = 0x7f0b001a;

    public static int companion_name_title = 0x7f0b001b;

    public static int companion_voice_note = 0x7f0b001c;

    public static int companion_voice_title = 0x7f0b001d;

    public static int connecting_cancel = 0x7f0b001e;

    public static int connecting_subtitle = 0x7f0b001f;

    public static int connecting_title = 0x7f0b0020;

    public static int daily_limit = 0x7f0b0021;

    public static int daily_limit_hint = 0x7f0b0022;

    public static int daily_limit_minus = 0x7f0b0023;

    public static int daily_limit_minutes = 0x7f0b0024;

    public static int daily_limit_plus = 0x7f0b0025;

    public static int daily_limit_reached = 0x7f0b0026;

    public static int daily_limit_title = 0x7f0b0027;

    public static int deepseek_base = 0x7f0b0028;

    public static int deepseek_key = 0x7f0b0029;

    public static int deepseek_key_help = 0x7f0b002a;

    public static int deepseek_model = 0x7f0b002b;

    public static int deepseek_model_help = 0x7f0b002c;

    public static int empty_credits_body = 0x7f0b0030;

    public static int empty_credits_ok = 0x7f0b0031;

    public static int empty_credits_title = 0x7f0b0032;

    public static int english_play_asked = 0x7f0b0033;

    public static int english_play_body = 0x7f0b0034;

    public static int english_play_off = 0x7f0b0035;

    public static int english_play_on = 0x7f0b0036;

    public static int english_play_title = 0x7f0b0037;

    public static int english_play_today_empty = 0x7f0b0038;

    public static int english_play_today_hint = 0x7f0b0039;

    public static int english_play_today_title = 0x7f0b003a;

    public static int got_it = 0x7f0b003b;

    public static int hangup = 0x7f0b003c;

    public static int idle_memory_caption = 0x7f0b003d;

    public static int idle_memory_quote = 0x7f0b003e;

    public static int idle_subtitle = 0x7f0b003f;

    public static int idle_title = 0x7f0b0040;

    public static int incall_listening = 0x7f0b0042;

    public static int incall_quote = 0x7f0b0043;

    public static int incall_speaking_fallback = 0x7f0b0044;

    public static int incall_thinking = 0x7f0b0045;

    public static int memory_add = 0x7f0b0080;

    public static int memory_add_label = 0x7f0b0081;

    public static int memory_apply_hint = 0x7f0b0082;

    public static int memory_auto_hint = 0x7f0b0083;

    public static int memory_blank = 0x7f0b0084;

    public static int memory_cancel = 0x7f0b0085;

    public static int memory_clear_brain = 0x7f0b0086;

    public static int memory_cleared = 0x7f0b0087;

    public static int memory_count = 0x7f0b0088;

    public static int memory_delete = 0x7f0b0089;

    public static int memory_distill_privacy_hint = 0x7f0b008a;

    public static int memory_edit = 0x7f0b008b;

    public static int memory_edit_label = 0x7f0b008c;

    public static int memory_empty = 0x7f0b008d;

    public static int memory_footer = 0x7f0b008e;

    public static int memory_forget_all = 0x7f0b008f;

    public static int memory_full = 0x7f0b0090;

    public static int memory_save_fact = 0x7f0b0091;

    public static int memory_section_intro = 0x7f0b0092;

    public static int memory_section_title = 0x7f0b0093;

    public static int mind_connect = 0x7f0b0094;

    public static int mind_connected = 0x7f0b0095;

    public static int mind_key_hint = 0x7f0b0096;

    public static int mind_title = 0x7f0b0097;

    public static int new_pin = 0x7f0b0099;

    public static int pairing_hint = 0x7f0b009b;

    public static int pairing_hint_watch = 0x7f0b009c;

    public static int pairing_subtitle = 0x7f0b009d;

    public static int pairing_title = 0x7f0b009e;

    public static int parent_account_data = 0x7f0b009f;

    public static int parent_account_data_body = 0x7f0b00a0;

    public static int parent_account_keep = 0x7f0b00a1;

    public static int parent_account_logout = 0x7f0b00a2;

    public static int parent_account_phone = 0x7f0b00a3;

    public static int parent_account_pin = 0x7f0b00a4;

    public static int parent_account_pin_change = 0x7f0b00a5;

    public static int parent_account_pin_hint = 0x7f0b00a6;

    public static int parent_account_title = 0x7f0b00a7;

    public static int parent_app_name = 0x7f0b00a8;

    public static int parent_behind_title = 0x7f0b00a9;

    public static int parent_confirm_back = 0x7f0b00aa;

    public static int parent_confirm_device = 0x7f0b00ab;

    public static int parent_confirm_found = 0x7f0b00ac;

    public static int parent_confirm_later = 0x7f0b00ad;

    public static int parent_confirm_minutes_chip = 0x7f0b00ae;

    public static int parent_confirm_minutes_hint = 0x7f0b00af;

    public static int parent_confirm_minutes_label = 0x7f0b00b0;

    public static int parent_confirm_name_hint = 0x7f0b00b1;

    public static int parent_confirm_name_label = 0x7f0b00b2;

    public static int parent_confirm_open = 0x7f0b00b3;

    public static int parent_confirm_title = 0x7f0b00b4;

    public static int parent_door_back = 0x7f0b00b5;

    public static int parent_door_body = 0x7f0b00b6;

    public static int parent_door_circle_cd = 0x7f0b00b7;

    public static int parent_door_count = 0x7f0b00b8;

    public static int parent_door_hold = 0x7f0b00b9;

    public static int parent_door_title = 0x7f0b00ba;

    public static int parent_duration_auto = 0x7f0b00bb;

    public static int parent_duration_hint = 0x7f0b00bc;

    public static int parent_duration_save = 0x7f0b00bd;

    public static int parent_duration_title = 0x7f0b00be;

    public static int parent_duration_weekday = 0x7f0b00bf;

    public static int parent_duration_weekend = 0x7f0b00c0;

    public static int parent_duration_window = 0x7f0b00c1;

    public static int parent_entry = 0x7f0b00c2;

    public static int parent_entry_a11y = 0x7f0b00c3;

    public static int parent_lock_body = 0x7f0b00c4;

    public static int parent_lock_change = 0x7f0b00c5;

    public static int parent_lock_stays = 0x7f0b00c6;

    public static int parent_lock_title = 0x7f0b00c7;

    public static int parent_login_bad_code = 0x7f0b00c8;

    public static int parent_login_bad_phone = 0x7f0b00c9;

    public static int parent_login_debug_otp = 0x7f0b00ca;

    public static int parent_login_legal = 0x7f0b00cb;

    public static int parent_login_note = 0x7f0b00cc;

    public static int parent_login_otp = 0x7f0b00cd;

    public static int parent_login_otp_hint = 0x7f0b00ce;

    public static int parent_login_otp_retry = 0x7f0b00cf;

    public static int parent_login_otp_wait = 0x7f0b00d0;

    public static int parent_login_phone_hint = 0x7f0b00d1;

    public static int parent_login_submit = 0x7f0b00d2;

    public static int parent_login_subtitle = 0x7f0b00d3;

    public static int parent_login_title = 0x7f0b00d4;

    public static int parent_manage_title = 0x7f0b00d5;

    public static int parent_opened_body = 0x7f0b00d6;

    public static int parent_opened_ok = 0x7f0b00d7;

    public static int parent_opened_title = 0x7f0b00d8;

    public static int parent_pair_body = 0x7f0b00d9;

    public static int parent_pair_hint = 0x7f0b00da;

    public static int parent_pair_later = 0x7f0b00db;

    public static int parent_pair_missing = 0x7f0b00dc;

    public static int parent_pair_next = 0x7f0b00dd;

    public static int parent_pair_title = 0x7f0b00de;

    public static int parent_pair_unavailable = 0x7f0b00df;

    public static int parent_pin_hint = 0x7f0b00e0;

    public static int parent_pin_title = 0x7f0b00e1;

    public static int parent_pin_wrong = 0x7f0b00e2;

    public static int parent_recharge_back = 0x7f0b00e3;

    public static int parent_recharge_current = 0x7f0b00e4;

    public static int parent_recharge_extra_action = 0x7f0b00e5;

    public static int parent_recharge_extra_body = 0x7f0b00e6;

    public static int parent_recharge_extra_title = 0x7f0b00e7;

    public static int parent_recharge_free_body = 0x7f0b00e8;

    public static int parent_recharge_free_title = 0x7f0b00e9;

    public static int parent_recharge_left_label = 0x7f0b00ea;

    public static int parent_recharge_monthly_action = 0x7f0b00eb;

    public static int parent_recharge_monthly_badge = 0x7f0b00ec;

    public static int parent_recharge_monthly_body = 0x7f0b00ed;

    public static int parent_recharge_monthly_title = 0x7f0b00ee;

    public static int parent_recharge_no_wechat = 0x7f0b00ef;

    public static int parent_recharge_notes = 0x7f0b00f0;

    public static int parent_recharge_plan_free = 0x7f0b00f1;

    public static int parent_recharge_plan_monthly = 0x7f0b00f2;

    public static int parent_recharge_plan_yearly = 0x7f0b00f3;

    public static int parent_recharge_title = 0x7f0b00f4;

    public static int parent_recharge_unconfigured = 0x7f0b00f5;

    public static int parent_recharge_yearly_action = 0x7f0b00f6;

    public static int parent_recharge_yearly_body = 0x7f0b00f7;

    public static int parent_recharge_yearly_title = 0x7f0b00f8;

    public static int parent_row_account = 0x7f0b00f9;

    public static int parent_row_duration = 0x7f0b00fa;

    public static int parent_row_voice = 0x7f0b00fb;

    public static int parent_settings_intro = 0x7f0b00fc;

    public static int parent_settings_title = 0x7f0b00fd;

    public static int parent_tab_manage = 0x7f0b00fe;

    public static int parent_tab_today = 0x7f0b00ff;

    public static int parent_today_add_device = 0x7f0b0100;

    public static int parent_today_daily = 0x7f0b0101;

    public static int parent_today_last = 0x7f0b0102;

    public static int parent_today_last_none = 0x7f0b0103;

    public static int parent_today_left_hint = 0x7f0b0104;

    public static int parent_today_left_label = 0x7f0b0105;

    public static int parent_today_minutes = 0x7f0b0106;

    public static int parent_today_title = 0x7f0b0107;

    public static int parent_today_topup = 0x7f0b0108;

    public static int parent_today_topup_hint = 0x7f0b0109;

    public static int parent_voice_add = 0x7f0b010a;

    public static int parent_voice_change = 0x7f0b010b;

    public static int parent_voice_fact_hint = 0x7f0b01c5;

    public static int parent_voice_facts = 0x7f0b010c;

    public static int parent_voice_facts_hint = 0x7f0b010d;

    public static int parent_voice_listen = 0x7f0b010e;

    public static int parent_voice_mood = 0x7f0b010f;

    public static int parent_voice_title = 0x7f0b0110;

    public static int pin_placeholder_note = 0x7f0b0111;

    public static int promise_quote = 0x7f0b0112;

    public static int quiet_hours_body = 0x7f0b0113;

    public static int quiet_hours_title = 0x7f0b0114;

    public static int remaining_today = 0x7f0b0117;

    public static int save = 0x7f0b0118;

    public static int saved = 0x7f0b0119;

    public static int switch_mode_hint = 0x7f0b011f;

    public static int switch_to_call = 0x7f0b0121;

    public static int switch_to_text = 0x7f0b0122;

    public static int tablet_back_voice = 0x7f0b0124;

    public static int tablet_back_xiaoan = 0x7f0b0125;

    public static int tablet_behind_sub = 0x7f0b0126;

    public static int tablet_behind_title = 0x7f0b0127;

    public static int tablet_call = 0x7f0b0128;

    public static int tablet_call_hint = 0x7f0b0129;

    public static int tablet_chip_dino = 0x7f0b012a;

    public static int tablet_chip_sleep = 0x7f0b012b;

    public static int tablet_chip_song = 0x7f0b012c;

    public static int tablet_door_body = 0x7f0b012d;

    public static int tablet_door_hold = 0x7f0b012e;

    public static int tablet_door_preview = 0x7f0b012f;

    public static int tablet_door_title = 0x7f0b0130;

    public static int tablet_ears_body = 0x7f0b0131;

    public static int tablet_ears_off = 0x7f0b0132;

    public static int tablet_ears_on = 0x7f0b0133;

    public static int tablet_ears_title = 0x7f0b0134;

    public static int tablet_hangup = 0x7f0b0135;

    public static int tablet_hello = 0x7f0b0136;

    public static int tablet_idle_title = 0x7f0b0137;

    public static int tablet_in_call = 0x7f0b0138;

    public static int tablet_input_hint = 0x7f0b0139;

    public static int tablet_limit_body = 0x7f0b013a;

    public static int tablet_limit_title = 0x7f0b013b;

    public static int tablet_listening_line = 0x7f0b013c;

    public static int tablet_lock_body = 0x7f0b013d;

    public static int tablet_lock_change = 0x7f0b013e;

    public static int tablet_lock_title = 0x7f0b013f;

    public static int tablet_memory_body = 0x7f0b0140;

    public static int tablet_memory_forget = 0x7f0b0141;

    public static int tablet_memory_title = 0x7f0b0142;

    public static int tablet_promise = 0x7f0b0143;

    public static int tablet_remaining = 0x7f0b0144;

    public static int tablet_still_call = 0x7f0b0145;

    public static int tablet_still_call_hint = 0x7f0b0146;

    public static int tablet_switch_text = 0x7f0b0147;

    public static int tablet_timeup_chip = 0x7f0b0148;

    public static int tablet_timeup_end = 0x7f0b0149;

    public static int tablet_timeup_mid = 0x7f0b014a;

    public static int tablet_timeup_ok = 0x7f0b014b;

    public static int tablet_timeup_title = 0x7f0b014c;

    public static int tablet_whisper = 0x7f0b014d;

    public static int tablet_xiaoan_says = 0x7f0b014e;

    public static int tablet_you_wrote = 0x7f0b014f;

    public static int test_voice = 0x7f0b0151;

    public static int test_voice_done = 0x7f0b0152;

    public static int test_voice_failed = 0x7f0b0153;

    public static int test_voice_playing = 0x7f0b0154;

    public static int test_voice_stub_hint = 0x7f0b0155;

    public static int text_chat_empty_hint = 0x7f0b0156;

    public static int text_chat_ended = 0x7f0b0157;

    public static int text_chat_leave = 0x7f0b0158;

    public static int text_chat_mode_hint = 0x7f0b0159;

    public static int text_chat_placeholder = 0x7f0b015a;

    public static int text_chat_send = 0x7f0b015b;

    public static int text_chat_speaking = 0x7f0b015c;

    public static int text_chat_still_call = 0x7f0b015d;

    public static int text_chat_stop = 0x7f0b015e;

    public static int text_chat_stuck = 0x7f0b015f;

    public static int text_chat_thinking = 0x7f0b0160;

    public static int text_chat_title = 0x7f0b0161;

    public static int text_chat_xiaoan = 0x7f0b0162;

    public static int text_tts_off = 0x7f0b0163;

    public static int text_tts_on = 0x7f0b0164;

    public static int timeup_body = 0x7f0b0165;

    public static int timeup_ok = 0x7f0b0166;

    public static int timeup_title = 0x7f0b0167;

    public static int update_allow_unknown = 0x7f0b016a;

    public static int update_allow_unknown_action = 0x7f0b016b;

    public static int update_available = 0x7f0b016c;

    public static int update_check = 0x7f0b016d;

    public static int update_checking = 0x7f0b016e;

    public static int update_current = 0x7f0b016f;

    public static int update_download = 0x7f0b0170;

    public static int update_download_failed = 0x7f0b0171;

    public static int update_downloading = 0x7f0b0172;

    public static int update_install = 0x7f0b0173;

    public static int update_latest = 0x7f0b0174;

    public static int update_notes_fallback = 0x7f0b0175;

    public static int update_ready_install = 0x7f0b0176;

    public static int update_retry_install = 0x7f0b0177;

    public static int update_section_title = 0x7f0b0178;

    public static int used_today = 0x7f0b0179;

    public static int voice_change = 0x7f0b017a;

    public static int voice_connect = 0x7f0b017b;

    public static int voice_connect_action = 0x7f0b017c;

    public static int voice_connect_note = 0x7f0b017d;

    public static int voice_connected = 0x7f0b017e;

    public static int voice_key_hint = 0x7f0b017f;

    public static int voice_not_connected = 0x7f0b0180;

    public static int vp_consent_back = 0x7f0b0181;

    public static int vp_consent_check = 0x7f0b0182;

    public static int vp_consent_delete = 0x7f0b0183;

    public static int vp_consent_error = 0x7f0b0184;

    public static int vp_consent_local = 0x7f0b0185;

    public static int vp_consent_next = 0x7f0b0186;

    public static int vp_consent_no_wav = 0x7f0b0187;

    public static int vp_consent_not_auth = 0x7f0b0188;

    public static int vp_consent_purpose = 0x7f0b0189;

    public static int vp_consent_title = 0x7f0b018a;

    public static int vp_delete_body = 0x7f0b018b;

    public static int vp_delete_cancel = 0x7f0b018c;

    public static int vp_delete_confirm = 0x7f0b018d;

    public static int vp_delete_title = 0x7f0b018e;

    public static int vp_enroll_adult_title = 0x7f0b018f;

    public static int vp_enroll_cancel = 0x7f0b0190;

    public static int vp_enroll_child_title = 0x7f0b0191;

    public static int vp_enroll_failed = 0x7f0b0192;

    public static int vp_enroll_mic = 0x7f0b0193;

    public static int vp_enroll_need_seconds = 0x7f0b0194;

    public static int vp_enroll_next = 0x7f0b0195;

    public static int vp_enroll_prompt_adult_1 = 0x7f0b0196;

    public static int vp_enroll_prompt_adult_2 = 0x7f0b0197;

    public static int vp_enroll_prompt_adult_3 = 0x7f0b0198;

    public static int vp_enroll_prompt_child_1 = 0x7f0b0199;

    public static int vp_enroll_prompt_child_2 = 0x7f0b019a;

    public static int vp_enroll_prompt_child_3 = 0x7f0b019b;

    public static int vp_enroll_recording = 0x7f0b019c;

    public static int vp_enroll_save = 0x7f0b019d;

    public static int vp_enroll_saved = 0x7f0b019e;

    public static int vp_enroll_start = 0x7f0b019f;

    public static int vp_enroll_step = 0x7f0b01a0;

    public static int vp_enroll_stop = 0x7f0b01a1;

    public static int vp_enroll_too_short = 0x7f0b01a2;

    public static int vp_enroll_total_short = 0x7f0b01a3;

    public static int vp_entry_hint = 0x7f0b01a4;

    public static int vp_entry_off = 0x7f0b01a5;

    public static int vp_entry_on = 0x7f0b01a6;

    public static int vp_entry_open = 0x7f0b01a7;

    public static int vp_entry_title = 0x7f0b01a8;

    public static int vp_hub_adult_date = 0x7f0b01a9;

    public static int vp_hub_back = 0x7f0b01aa;

    public static int vp_hub_body = 0x7f0b01ab;

    public static int vp_hub_child_date = 0x7f0b01ac;

    public static int vp_hub_delete = 0x7f0b01ad;

    public static int vp_hub_enroll = 0x7f0b01ae;

    public static int vp_hub_missing_model = 0x7f0b01af;

    public static int vp_hub_rerecord = 0x7f0b01b0;

    public static int vp_hub_title = 0x7f0b01b1;

    public static int vp_hub_try = 0x7f0b01b2;

    public static int vp_try_adult = 0x7f0b01b3;

    public static int vp_try_again = 0x7f0b01b4;

    public static int vp_try_body = 0x7f0b01b5;

    public static int vp_try_child = 0x7f0b01b6;

    public static int vp_try_need_enroll = 0x7f0b01b7;

    public static int vp_try_result_adult = 0x7f0b01c6;

    public static int vp_try_result_child = 0x7f0b01c7;

    public static int vp_try_title = 0x7f0b01b8;

    public static int vp_try_too_short = 0x7f0b01c8;

    public static int vp_try_unknown = 0x7f0b01b9;

    public static int watch_battery_cd = 0x7f0b01ba;

    public static int watch_connecting_subtitle = 0x7f0b01bb;

    public static int watch_connecting_title = 0x7f0b01bc;

    public static int watch_idle_meta = 0x7f0b01bd;

    public static int watch_listening = 0x7f0b01be;

    public static int watch_speaking = 0x7f0b01bf;

    public static int watch_timeup_body = 0x7f0b01c0;

    public static int watch_timeup_ok = 0x7f0b01c1;

    public static int watch_timeup_title = 0x7f0b01c2;

    public static int xiaoan_cd = 0x7f0b01c3;

    public static int xiaoan_name = 0x7f0b01c4;

    private string() {}
  }

  public static final class style {
    public static int Theme_Xiaotonghua = 0x7f0c000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;

    public static int data_extraction_rules = 0x7f0e0001;

    public static int file_paths = 0x7f0e0002;

    private xml() {}
  }
}
