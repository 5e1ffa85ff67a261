package www.glinkwin.com.netcamera;

public final class R {

    public static final class anim {
        public static final int slide_in_left = 2130968576;
        public static final int slide_in_right = 2130968577;
        public static final int slide_out_left = 2130968578;
        public static final int slide_out_right = 2130968579;
    }

    public static final class array {
        public static final int PSK = 2131296256;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int black = 2131099649;
        public static final int blue = 2131099652;
        public static final int btn_shadow = 2131099685;
        public static final int camadd_select = 2131099686;
        public static final int contents_text = 2131099661;
        public static final int dark_gray = 2131099660;
        public static final int deep_gray = 2131099657;
        public static final int encode_view = 2131099662;
        public static final int gray = 2131099659;
        public static final int green = 2131099650;
        public static final int green_deep = 2131099651;
        public static final int grey = 2131099655;
        public static final int help_button_view = 2131099663;
        public static final int help_view = 2131099664;
        public static final int itemlist_select = 2131099687;
        public static final int light_gray = 2131099656;
        public static final int possible_result_points = 2131099665;
        public static final int progress = 2131099688;
        public static final int radiobutton_textcolor = 2131099689;
        public static final int result_image_border = 2131099666;
        public static final int result_minor_text = 2131099667;
        public static final int result_points = 2131099668;
        public static final int result_text = 2131099669;
        public static final int result_view = 2131099670;
        public static final int sbc_header_text = 2131099671;
        public static final int sbc_header_view = 2131099672;
        public static final int sbc_layout_view = 2131099674;
        public static final int sbc_list_item = 2131099673;
        public static final int sbc_page_number_text = 2131099675;
        public static final int sbc_snippet_text = 2131099676;
        public static final int seekbar_style = 2131099690;
        public static final int seekbar_thumb = 2131099691;
        public static final int shadow = 2131099654;
        public static final int shape = 2131099692;
        public static final int share_text = 2131099677;
        public static final int share_view = 2131099678;
        public static final int status_text = 2131099680;
        public static final int status_view = 2131099679;
        public static final int transparency = 2131099653;
        public static final int transparent = 2131099681;
        public static final int transparent_grey = 2131099658;
        public static final int viewfinder_frame = 2131099682;
        public static final int viewfinder_laser = 2131099683;
        public static final int viewfinder_mask = 2131099684;
        public static final int white = 2131099648;
    }

    public static final class dimen {
        public static final int button_height = 2131165184;
        public static final int button_padding_top = 2131165185;
        public static final int button_text_size = 2131165186;
        public static final int top_height = 2131165187;
    }

    public static final class drawable {
        public static final int app = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int appicon = 2130837506;
        public static final int bk = 2130837507;
        public static final int btn_back_normal = 2130837508;
        public static final int btn_back_pressed = 2130837509;
        public static final int btn_back_selector = 2130837510;
        public static final int btn_normal = 2130837511;
        public static final int btn_pressed = 2130837512;
        public static final int btn_style = 2130837513;
        public static final int btnselector = 2130837514;
        public static final int cloud = 2130837515;
        public static final int ic_launcher = 2130837516;
        public static final int question_blue = 2130837517;
        public static final int question_red = 2130837518;
        public static final int question_redwhite = 2130837519;
        public static final int seek_bar_bk = 2130837520;
        public static final int seek_bar_point = 2130837521;
        public static final int seek_bar_point_focus = 2130837522;
        public static final int tab_bottom = 2130837523;
    }

    public static final class id {
        public static final int CamAddBar = 2131230776;
        public static final int ImageButtonAlarm = 2131230839;
        public static final int ImageButtonSet = 2131230834;
        public static final int RelativeLayout01 = 2131230784;
        public static final int SecondaryProgress = 16842752;
        public static final int TextView0xxx = 2131230790;
        public static final int TextViewCID = 2131230785;
        public static final int TextViewCamPWD = 2131230787;
        public static final int TextViewDNS = 2131230806;
        public static final int TextViewGate = 2131230804;
        public static final int TextViewIP = 2131230800;
        public static final int TextViewKeyType = 2131230794;
        public static final int TextViewMask = 2131230802;
        public static final int TextViewRoutePWD = 2131230796;
        public static final int TextViewSSID = 2131230791;
        public static final int auto_focus = 2131230720;
        public static final int barLayout = 2131230749;
        public static final int btn_connect = 2131230783;
        public static final int btn_scanQR = 2131230748;
        public static final int btnback = 2131230735;
        public static final int buttonStartVideo = 2131230812;
        public static final int buttoncancel = 2131230827;
        public static final int buttondel = 2131230758;
        public static final int buttonedit = 2131230757;
        public static final int buttonexit = 2131230760;
        public static final int buttonset = 2131230828;
        public static final int buttonsync = 2131230759;
        public static final int camera_name = 2131230761;
        public static final int camera_states = 2131230763;
        public static final int checkBoxFileList = 2131230770;
        public static final int checkBoxHVGA = 2131230814;
        public static final int checkBoxQVGA = 2131230813;
        public static final int checkBoxVGA = 2131230815;
        public static final int checkBoxdhcp = 2131230798;
        public static final int ck_selall = 2131230810;
        public static final int decode = 2131230721;
        public static final int decode_failed = 2131230722;
        public static final int decode_succeeded = 2131230723;
        public static final int dhcpBar = 2131230799;
        public static final int edit_cid = 2131230786;
        public static final int edit_pwd = 2131230788;
        public static final int edtName = 2131230741;
        public static final int edtnetdns = 2131230807;
        public static final int edtnetgateway = 2131230805;
        public static final int edtnetip = 2131230801;
        public static final int edtnetmask = 2131230803;
        public static final int edtpwd = 2131230747;
        public static final int edtsn = 2131230744;
        public static final int edtwifiid = 2131230792;
        public static final int edtwifipwd = 2131230797;
        public static final int encode_failed = 2131230724;
        public static final int encode_succeeded = 2131230725;
        public static final int fileListView = 2131230811;
        public static final int file_name = 2131230771;
        public static final int imageButton4View = 2131230840;
        public static final int imageButtonDelete = 2131230809;
        public static final int imageButtonPhoto = 2131230780;
        public static final int imageButtonPlay = 2131230779;
        public static final int imageButtonRecord = 2131230781;
        public static final int imageButtonScale = 2131230782;
        public static final int imageButtonVoice = 2131230837;
        public static final int imageButtonVoiceing = 2131230838;
        public static final int imageButtonVol = 2131230835;
        public static final int imageButtonVolmute = 2131230836;
        public static final int imageView1 = 2131230762;
        public static final int imageView40 = 2131230750;
        public static final int imageViewAdd = 2131230754;
        public static final int imageViewCloud = 2131230831;
        public static final int imageViewSet = 2131230755;
        public static final int imageViewV41 = 2131230752;
        public static final int imgedit = 2131230764;
        public static final int ivload = 2131230772;
        public static final int launch_product_query = 2131230726;
        public static final int linearLayout1 = 2131230742;
        public static final int linearLayout2 = 2131230745;
        public static final int linearLayout3 = 2131230739;
        public static final int listBar = 2131230816;
        public static final int listView = 2131230732;
        public static final int listView1 = 2131230756;
        public static final int listtitle = 2131230808;
        public static final int mainScreenUI = 2131230773;
        public static final int motionenable = 2131230826;
        public static final int preview_view = 2131230768;
        public static final int quit = 2131230727;
        public static final int radioGroup1 = 2131230818;
        public static final int radiocamera = 2131230765;
        public static final int radiohigh = 2131230820;
        public static final int radionormal = 2131230819;
        public static final int radiophoto = 2131230766;
        public static final int radiorotate = 2131230825;
        public static final int radiosuperhigh = 2131230821;
        public static final int radiovideo = 2131230767;
        public static final int ratebar = 2131230822;
        public static final int relativeLayout1 = 2131230733;
        public static final int relativeLayout2 = 2131230738;
        public static final int relativeLayout3 = 2131230789;
        public static final int relativeLayoutRatate = 2131230824;
        public static final int restart_preview = 2131230728;
        public static final int return_scan_result = 2131230729;
        public static final int save = 2131230736;
        public static final int scrollView1 = 2131230737;
        public static final int searchButton = 2131230793;
        public static final int search_book_contents_failed = 2131230730;
        public static final int search_book_contents_succeeded = 2131230731;
        public static final int seekBar = 2131230832;
        public static final int showMessage = 2131230829;
        public static final int spinnerpsk = 2131230795;
        public static final int ssidList = 2131230817;
        public static final int textFpsSlow = 2131230823;
        public static final int textView3 = 2131230740;
        public static final int textView4 = 2131230743;
        public static final int textView40 = 2131230751;
        public static final int textView41 = 2131230753;
        public static final int textView5 = 2131230746;
        public static final int textViewCurTimes = 2131230833;
        public static final int textViewMinTimes = 2131230830;
        public static final int textViewShowMessage = 2131230841;
        public static final int textviewTime = 2131230734;
        public static final int toggleButtonOnOff = 2131230778;
        public static final int toggleButtonSwitchVGA = 2131230777;
        public static final int view = 2131230774;
        public static final int viewVideo = 2131230775;
        public static final int viewfinder_view = 2131230769;
    }

    public static final class layout {
        public static final int alarm_list = 2130903040;
        public static final int camera_add = 2130903041;
        public static final int camera_list = 2130903042;
        public static final int camera_list_dlg = 2130903043;
        public static final int camera_list_item = 2130903044;
        public static final int cammain = 2130903045;
        public static final int capture = 2130903046;
        public static final int file_list_item = 2130903047;
        public static final int load = 2130903048;
        public static final int main = 2130903049;
        public static final int mainbak = 2130903050;
        public static final int netsetup = 2130903051;
        public static final int playlist = 2130903052;
        public static final int seek_img = 2130903053;
        public static final int seek_thumb = 2130903054;
        public static final int set = 2130903055;
        public static final int ssid_list = 2130903056;
        public static final int video_setting = 2130903057;
        public static final int videoviewnet = 2130903058;
        public static final int videoviewplay = 2130903059;
    }

    public static final class raw {
        public static final int alarm = 2131034112;
        public static final int alarmen = 2131034113;
        public static final int alpha_null = 2131034114;
        public static final int appload = 2131034115;
        public static final int arrow = 2131034116;
        public static final int beep = 2131034117;
        public static final int camaddselect = 2131034118;
        public static final int camera_click = 2131034119;
        public static final int camicon = 2131034120;
        public static final int check_top_tab_pressed = 2131034121;
        public static final int closead = 2131034122;
        public static final int cloud = 2131034123;
        public static final int dcline = 2131034124;
        public static final int dclineh = 2131034125;
        public static final int dclineq = 2131034126;
        public static final int dclineqvga = 2131034127;
        public static final int itemunselect = 2131034128;
        public static final int main_right_menu = 2131034129;
        public static final int pausevideo = 2131034130;
        public static final int photo = 2131034131;
        public static final int photo_small = 2131034132;
        public static final int play = 2131034133;
        public static final int playvideo = 2131034134;
        public static final int popad = 2131034135;
        public static final int record = 2131034136;
        public static final int record_small = 2131034137;
        public static final int recstop = 2131034138;
        public static final int recstop_small = 2131034139;
        public static final int scale = 2131034140;
        public static final int seekbarpos = 2131034141;
        public static final int setting = 2131034142;
        public static final int setup = 2131034143;
        public static final int skin_blue = 2131034144;
        public static final int start = 2131034145;
        public static final int tab_pressed = 2131034146;
        public static final int tab_texture = 2131034147;
        public static final int top_bg_blue = 2131034148;
        public static final int v_4abcd = 2131034149;
        public static final int video4 = 2131034150;
        public static final int video_add = 2131034151;
        public static final int video_set = 2131034152;
        public static final int voice = 2131034153;
        public static final int voiceing = 2131034154;
        public static final int vol = 2131034155;
        public static final int volmute = 2131034156;
        public static final int volmutepng = 2131034157;
    }

    public static final class string {
        public static final int app_name = 2131361793;
        public static final int hello = 2131361792;
        public static final int scan_qr_code = 2131361846;
        public static final int str_length = 2131361850;
        public static final int str_selall = 2131361847;
        public static final int str_ui_add_camera = 2131361810;
        public static final int str_ui_back = 2131361805;
        public static final int str_ui_camera = 2131361808;
        public static final int str_ui_camera_set_err = 2131361851;
        public static final int str_ui_camera_set = 2131361811;
        public static final int str_ui_camera_set_ok = 2131361794;
        public static final int str_ui_cancel = 2131361832;
        public static final int str_ui_cid = 2131361809;
        public static final int str_ui_delete = 2131361801;
        public static final int str_ui_dhcp = 2131361820;
        public static final int str_ui_dns = 2131361819;
        public static final int str_ui_edit = 2131361800;
        public static final int str_ui_exit = 2131361803;
        public static final int str_ui_fps = 2131361829;
        public static final int str_ui_fps_auto = 2131361830;
        public static final int str_ui_fps_fast = 2131361831;
        public static final int str_ui_gate = 2131361818;
        public static final int str_ui_input_err = 2131361795;
        public static final int str_ui_ip = 2131361816;
        public static final int str_ui_link = 2131361821;
        public static final int str_ui_mask = 2131361817;
        public static final int str_ui_motation = 2131361799;
        public static final int str_ui_name = 2131361806;
        public static final int str_ui_net_link = 2131361824;
        public static final int str_ui_no = 2131361849;
        public static final int str_ui_nolink = 2131361842;
        public static final int str_ui_nolink_linking = 2131361843;
        public static final int str_ui_nolink_net_err = 2131361845;
        public static final int str_ui_nolink_offline = 2131361844;
        public static final int str_ui_ok = 2131361796;
        public static final int str_ui_online_busy = 2131361834;
        public static final int str_ui_online_card_err = 2131361840;
        public static final int str_ui_online_idf = 2131361835;
        public static final int str_ui_online_linking = 2131361837;
        public static final int str_ui_online_nocard = 2131361838;
        public static final int str_ui_online_press_sync_times = 2131361839;
        public static final int str_ui_online_pwd_cid_err = 2131361836;
        public static final int str_ui_online_video_enable = 2131361841;
        public static final int str_ui_photo = 2131361823;
        public static final int str_ui_pwd = 2131361807;
        public static final int str_ui_quality = 2131361825;
        public static final int str_ui_quality_hd = 2131361828;
        public static final int str_ui_quality_normal = 2131361826;
        public static final int str_ui_quality_sd = 2131361827;
        public static final int str_ui_realtime_video = 2131361797;
        public static final int str_ui_rotate = 2131361798;
        public static final int str_ui_route_set = 2131361812;
        public static final int str_ui_rpress_exit = 2131361833;
        public static final int str_ui_save = 2131361804;
        public static final int str_ui_scan = 2131361815;
        public static final int str_ui_security = 2131361814;
        public static final int str_ui_ssid = 2131361813;
        public static final int str_ui_sync_times = 2131361802;
        public static final int str_ui_video = 2131361822;
        public static final int str_ui_yes = 2131361848;
    }

    public static final class style {
        public static final int AnimationActivity = 2131427331;
        public static final int AppTheme = 2131427328;
        public static final int tab_button = 2131427329;
        public static final int tab_top = 2131427330;
    }
}
