package app.core;

/**
 * Each constant must equal the ID the app assigns to that view. A mismatch makes findViewById
 * return null or a different view. The IDs are not contiguous, so one cannot be derived from
 * another by adding an offset.
 */
public final class ViewIds {
  // aapt resource value: 0x7f090007
  public static final int viewId7f090007 = 2131296263;

  // aapt resource value: 0x7f090008
  public static final int viewId7f090008 = 2131296264;

  // aapt resource value: 0x7f090009
  public static final int viewId7f090009 = 2131296265;

  // aapt resource value: 0x7f09000a
  public static final int viewId7f09000a = 2131296266;

  // aapt resource value: 0x7f090041
  public static final int viewId7f090041 = 2131296321;

  // aapt resource value: 0x7f090042
  public static final int viewId7f090042 = 2131296322;

  // aapt resource value: 0x7f090044
  public static final int viewId7f090044 = 2131296324;

  // aapt resource value: 0x7f090045
  public static final int viewId7f090045 = 2131296325;

  // aapt resource value: 0x7f090046
  public static final int viewId7f090046 = 2131296326;

  // aapt resource value: 0x7f090047
  public static final int viewId7f090047 = 2131296327;

  // aapt resource value: 0x7f090048
  public static final int viewId7f090048 = 2131296328;

  // aapt resource value: 0x7f090049
  public static final int viewId7f090049 = 2131296329;

  // aapt resource value: 0x7f09004b
  public static final int viewId7f09004b = 2131296331;

  // aapt resource value: 0x7f09004c
  public static final int viewId7f09004c = 2131296332;

  // aapt resource value: 0x7f09004d
  public static final int viewId7f09004d = 2131296333;

  // aapt resource value: 0x7f09004e
  public static final int viewId7f09004e = 2131296334;

  // aapt resource value: 0x7f090055
  public static final int viewId7f090055 = 2131296341;

  // aapt resource value: 0x7f090057
  public static final int viewId7f090057 = 2131296343;

  // aapt resource value: 0x7f09005a
  public static final int viewId7f09005a = 2131296346;

  // aapt resource value: 0x7f09005b
  public static final int viewId7f09005b = 2131296347;

  // aapt resource value: 0x7f090064
  public static final int viewId7f090064 = 2131296356;

  // aapt resource value: 0x7f090065
  public static final int viewId7f090065 = 2131296357;

  // aapt resource value: 0x7f09006d
  public static final int viewId7f09006d = 2131296365;

  // aapt resource value: 0x7f09006e
  public static final int viewId7f09006e = 2131296366;

  // aapt resource value: 0x7f09006f
  public static final int viewId7f09006f = 2131296367;

  // aapt resource value: 0x7f090070
  public static final int viewId7f090070 = 2131296368;

  // aapt resource value: 0x7f090072
  public static final int viewId7f090072 = 2131296370;

  // aapt resource value: 0x7f090073
  public static final int viewId7f090073 = 2131296371;

  // aapt resource value: 0x7f090077
  public static final int viewId7f090077 = 2131296375;

  // aapt resource value: 0x7f090078
  public static final int viewId7f090078 = 2131296376;

  // aapt resource value: 0x7f09007b
  public static final int viewId7f09007b = 2131296379;

  // aapt resource value: 0x7f09007c
  public static final int viewId7f09007c = 2131296380;

  // aapt resource value: 0x7f09007e
  public static final int viewId7f09007e = 2131296382;

  // aapt resource value: 0x7f09007f
  public static final int viewId7f09007f = 2131296383;

  // aapt resource value: 0x7f090080
  public static final int viewId7f090080 = 2131296384;

  // aapt resource value: 0x7f090081
  public static final int viewId7f090081 = 2131296385;

  // aapt resource value: 0x7f090084
  public static final int viewId7f090084 = 2131296388;

  // aapt resource value: 0x7f090086
  public static final int viewId7f090086 = 2131296390;

  // aapt resource value: 0x7f090087
  public static final int viewId7f090087 = 2131296391;

  // aapt resource value: 0x7f090088
  public static final int viewId7f090088 = 2131296392;

  // aapt resource value: 0x7f09008d
  public static final int viewId7f09008d = 2131296397;

  // aapt resource value: 0x7f09008f
  public static final int viewId7f09008f = 2131296399;

  // aapt resource value: 0x7f090090
  public static final int viewId7f090090 = 2131296400;

  // aapt resource value: 0x7f090091
  public static final int viewId7f090091 = 2131296401;

  // aapt resource value: 0x7f090094
  public static final int viewId7f090094 = 2131296404;

  // aapt resource value: 0x7f090096
  public static final int viewId7f090096 = 2131296406;

  // aapt resource value: 0x7f090097
  public static final int viewId7f090097 = 2131296407;

  // aapt resource value: 0x7f09009a
  public static final int viewId7f09009a = 2131296410;

  // aapt resource value: 0x7f09009b
  public static final int viewId7f09009b = 2131296411;

  // aapt resource value: 0x7f09009c
  public static final int viewId7f09009c = 2131296412;

  // aapt resource value: 0x7f09009d
  public static final int viewId7f09009d = 2131296413;

  // aapt resource value: 0x7f0900a5
  public static final int viewId7f0900a5 = 2131296421;

  // aapt resource value: 0x7f0900a6
  public static final int viewId7f0900a6 = 2131296422;

  // aapt resource value: 0x7f0900a8
  public static final int viewId7f0900a8 = 2131296424;

  // aapt resource value: 0x7f0900ad
  public static final int viewId7f0900ad = 2131296429;

  // aapt resource value: 0x7f0900ae
  public static final int viewId7f0900ae = 2131296430;

  // aapt resource value: 0x7f0900b8
  public static final int viewId7f0900b8 = 2131296440;

  // aapt resource value: 0x7f0900ba
  public static final int viewId7f0900ba = 2131296442;

  // aapt resource value: 0x7f0900bd
  public static final int viewId7f0900bd = 2131296445;

  // aapt resource value: 0x7f0900c0
  public static final int viewId7f0900c0 = 2131296448;

  // aapt resource value: 0x7f0900c1
  public static final int viewId7f0900c1 = 2131296449;

  // aapt resource value: 0x7f0900c2
  public static final int viewId7f0900c2 = 2131296450;

  // aapt resource value: 0x7f0900c3
  public static final int viewId7f0900c3 = 2131296451;

  // aapt resource value: 0x7f0900c4
  public static final int viewId7f0900c4 = 2131296452;

  // aapt resource value: 0x7f0900c5
  public static final int viewId7f0900c5 = 2131296453;

  // aapt resource value: 0x7f0900c6
  public static final int viewId7f0900c6 = 2131296454;

  // aapt resource value: 0x7f0900c7
  public static final int viewId7f0900c7 = 2131296455;

  // aapt resource value: 0x7f0900cd
  public static final int viewId7f0900cd = 2131296461;

  // aapt resource value: 0x7f0900cf
  public static final int viewId7f0900cf = 2131296463;

  // aapt resource value: 0x7f0900d9
  public static final int viewId7f0900d9 = 2131296473;

  // aapt resource value: 0x7f0900db
  public static final int viewId7f0900db = 2131296475;

  // aapt resource value: 0x7f0900dc
  public static final int viewId7f0900dc = 2131296476;

  // aapt resource value: 0x7f0900de
  public static final int viewId7f0900de = 2131296478;

  // aapt resource value: 0x7f0900df
  public static final int viewId7f0900df = 2131296479;

  // aapt resource value: 0x7f0900e2
  public static final int viewId7f0900e2 = 2131296482;

  // aapt resource value: 0x7f0900e3
  public static final int viewId7f0900e3 = 2131296483;

  // aapt resource value: 0x7f0900e4
  public static final int viewId7f0900e4 = 2131296484;

  // aapt resource value: 0x7f0900e5
  public static final int viewId7f0900e5 = 2131296485;

  // aapt resource value: 0x7f0900e6
  public static final int viewId7f0900e6 = 2131296486;

  // aapt resource value: 0x7f0900ec
  public static final int viewId7f0900ec = 2131296492;

  // aapt resource value: 0x7f0900ed
  public static final int viewId7f0900ed = 2131296493;

  // aapt resource value: 0x7f0900ee
  public static final int viewId7f0900ee = 2131296494;

  // aapt resource value: 0x7f0900ef
  public static final int viewId7f0900ef = 2131296495;

  // aapt resource value: 0x7f0900f0
  public static final int viewId7f0900f0 = 2131296496;

  // aapt resource value: 0x7f0900f3
  public static final int viewId7f0900f3 = 2131296499;

  // aapt resource value: 0x7f0900f5
  public static final int viewId7f0900f5 = 2131296501;

  // aapt resource value: 0x7f0900f6
  public static final int viewId7f0900f6 = 2131296502;

  // aapt resource value: 0x7f0900fc
  public static final int viewId7f0900fc = 2131296508;

  // aapt resource value: 0x7f0900fe
  public static final int viewId7f0900fe = 2131296510;

  // aapt resource value: 0x7f090100
  public static final int viewId7f090100 = 2131296512;

  // aapt resource value: 0x7f090101
  public static final int viewId7f090101 = 2131296513;

  // aapt resource value: 0x7f090102
  public static final int viewId7f090102 = 2131296514;

  // aapt resource value: 0x7f090104
  public static final int viewId7f090104 = 2131296516;

  // aapt resource value: 0x7f090108
  public static final int viewId7f090108 = 2131296520;

  // aapt resource value: 0x7f090109
  public static final int viewId7f090109 = 2131296521;

  // aapt resource value: 0x7f09010a
  public static final int viewId7f09010a = 2131296522;

  // aapt resource value: 0x7f09010c
  public static final int viewId7f09010c = 2131296524;

  // aapt resource value: 0x7f09010d
  public static final int viewId7f09010d = 2131296525;

  // aapt resource value: 0x7f09010f
  public static final int viewId7f09010f = 2131296527;

  // aapt resource value: 0x7f090110
  public static final int viewId7f090110 = 2131296528;

  // aapt resource value: 0x7f090113
  public static final int viewId7f090113 = 2131296531;

  // aapt resource value: 0x7f090114
  public static final int viewId7f090114 = 2131296532;

  // aapt resource value: 0x7f090115
  public static final int viewId7f090115 = 2131296533;

  // aapt resource value: 0x7f090117
  public static final int viewId7f090117 = 2131296535;

  // aapt resource value: 0x7f090118
  public static final int viewId7f090118 = 2131296536;

  // aapt resource value: 0x7f090119
  public static final int viewId7f090119 = 2131296537;

  // aapt resource value: 0x7f09011a
  public static final int viewId7f09011a = 2131296538;

  // aapt resource value: 0x7f090122
  public static final int viewId7f090122 = 2131296546;

  // aapt resource value: 0x7f090135
  public static final int viewId7f090135 = 2131296565;

  // aapt resource value: 0x7f090147
  public static final int viewId7f090147 = 2131296583;

  // aapt resource value: 0x7f090159
  public static final int viewId7f090159 = 2131296601;

  // aapt resource value: 0x7f09015a
  public static final int viewId7f09015a = 2131296602;

  // aapt resource value: 0x7f09015b
  public static final int viewId7f09015b = 2131296603;

  // aapt resource value: 0x7f09015c
  public static final int viewId7f09015c = 2131296604;

  // aapt resource value: 0x7f09015d
  public static final int viewId7f09015d = 2131296605;

  // aapt resource value: 0x7f09015e
  public static final int viewId7f09015e = 2131296606;

  // aapt resource value: 0x7f09015f
  public static final int viewId7f09015f = 2131296607;

  // aapt resource value: 0x7f090160
  public static final int viewId7f090160 = 2131296608;

  // aapt resource value: 0x7f090161
  public static final int viewId7f090161 = 2131296609;

  // aapt resource value: 0x7f09016c
  public static final int viewId7f09016c = 2131296620;

  // aapt resource value: 0x7f09016d
  public static final int viewId7f09016d = 2131296621;

  // aapt resource value: 0x7f09016e
  public static final int viewId7f09016e = 2131296622;

  // aapt resource value: 0x7f09016f
  public static final int viewId7f09016f = 2131296623;

  // aapt resource value: 0x7f090171
  public static final int viewId7f090171 = 2131296625;

  // aapt resource value: 0x7f090173
  public static final int viewId7f090173 = 2131296627;

  // aapt resource value: 0x7f09017f
  public static final int viewId7f09017f = 2131296639;

  // aapt resource value: 0x7f090181
  public static final int viewId7f090181 = 2131296641;

  // aapt resource value: 0x7f090183
  public static final int viewId7f090183 = 2131296643;

  // aapt resource value: 0x7f09018a
  public static final int viewId7f09018a = 2131296650;

  // aapt resource value: 0x7f09018b
  public static final int viewId7f09018b = 2131296651;

  public static final int aboutTextView = R.id.aboutTextView;
  public static final int action_add_ticket = R.id.action_add_ticket;
  public static final int addStopButton = R.id.addStopButton;
  public static final int addStopIcon = R.id.addStopIcon;
  public static final int addressClearButton = R.id.addressClearButton;
  public static final int addressIcon = R.id.addressIcon;
  public static final int addressInput = R.id.addressInput;
  public static final int addressLabelIcon = R.id.addressLabelIcon;
  public static final int addressRow = R.id.addressRow;
  public static final int addressSubtitle = R.id.addressSubtitle;
  public static final int addressText = R.id.addressText;
  public static final int addressTitle = R.id.addressTitle;
  public static final int addressType = R.id.addressType;
  public static final int address_title = R.id.address_title;
  public static final int appNameView = R.id.appNameView;
  public static final int badgeText = R.id.badgeText;
  public static final int bannerContainer = R.id.bannerContainer;
  public static final int bindingContainer = R.id.bindingContainer;
  public static final int button_ok = R.id.button_ok;
  public static final int button_submit_card = R.id.button_submit_card;
  public static final int cancel_button = R.id.cancel_button;
  public static final int carOnSiteBanner = R.id.carOnSiteBanner;
  public static final int carOnSiteConfirm = R.id.carOnSiteConfirm;
  public static final int cardList = R.id.cardList;
  public static final int checkBox = R.id.checkBox;
  public static final int clearButton = R.id.clearButton;
  public static final int confirm_button = R.id.confirm_button;
  public static final int costText = R.id.costText;
  public static final int countText = R.id.countText;
  public static final int country_code = R.id.country_code;
  public static final int country_flag = R.id.country_flag;
  public static final int country_name = R.id.country_name;
  public static final int country_spinner = R.id.country_spinner;
  public static final int datePicker = R.id.datePicker;
  public static final int defaultCardPanel = R.id.defaultCardPanel;
  public static final int discountText = R.id.discountText;
  public static final int entrance_edit = R.id.entrance_edit;
  public static final int errorText = R.id.errorText;
  public static final int etaText = R.id.etaText;
  public static final int expandIcon = R.id.expandIcon;
  public static final int hint_text = R.id.hint_text;
  public static final int historyList = R.id.historyList;
  public static final int houseClearButton = R.id.houseClearButton;
  public static final int houseIcon = R.id.houseIcon;
  public static final int houseInput = R.id.houseInput;
  public static final int houseLabelIcon = R.id.houseLabelIcon;
  public static final int html_text = R.id.html_text;
  public static final int infoContainer = R.id.infoContainer;
  public static final int itemList = R.id.itemList;
  public static final int itemsContainer = R.id.itemsContainer;
  public static final int laterButton = R.id.laterButton;
  public static final int listTariffs = R.id.listTariffs;
  public static final int loadingCardContainer = R.id.loadingCardContainer;
  public static final int locateButton = R.id.locateButton;
  public static final int locationsLayout = R.id.locationsLayout;
  public static final int map = R.id.map;
  public static final int markerIcon = R.id.markerIcon;
  public static final int menuCall = R.id.menuCall;
  public static final int menuCancel = R.id.menuCancel;
  public static final int menuDetails = R.id.menuDetails;
  public static final int menuIcon = R.id.menuIcon;
  public static final int menuText = R.id.menuText;
  public static final int messageBubble = R.id.messageBubble;
  public static final int messageText = R.id.messageText;
  public static final int message_input = R.id.message_input;
  public static final int messages_list = R.id.messages_list;
  public static final int moreIcon = R.id.moreIcon;
  public static final int navigationList = R.id.navigationList;
  public static final int optionCheck = R.id.optionCheck;
  public static final int optionCost = R.id.optionCost;
  public static final int optionGroup = R.id.optionGroup;
  public static final int optionIcon = R.id.optionIcon;
  public static final int optionName = R.id.optionName;
  public static final int optionUnit = R.id.optionUnit;
  public static final int orderButton = R.id.orderButton;
  public static final int orderInfo = R.id.orderInfo;
  public static final int order_list = R.id.order_list;
  public static final int payWebView = R.id.payWebView;
  public static final int paymentIcon = R.id.paymentIcon;
  public static final int phone_number = R.id.phone_number;
  public static final int pickerContainer = R.id.pickerContainer;
  public static final int price = R.id.price;
  public static final int priceIcon = R.id.priceIcon;
  public static final int priceLayout = R.id.priceLayout;
  public static final int priceText = R.id.priceText;
  public static final int privacyView = R.id.privacyView;
  public static final int progressBar = R.id.progressBar;
  public static final int progressLayout = R.id.progressLayout;
  public static final int pulseContainer = R.id.pulseContainer;
  public static final int radio_custom = R.id.radio_custom;
  public static final int radio_first = R.id.radio_first;
  public static final int radio_second = R.id.radio_second;
  public static final int removeStopButton = R.id.removeStopButton;
  public static final int removeStopIcon = R.id.removeStopIcon;
  public static final int resultsList = R.id.resultsList;
  public static final int rowIcon = R.id.rowIcon;
  public static final int rowText = R.id.rowText;
  public static final int selected_time_view = R.id.selected_time_view;
  public static final int send_button = R.id.send_button;
  public static final int send_code_button = R.id.send_code_button;
  public static final int servicesIcon = R.id.servicesIcon;
  public static final int siteView = R.id.siteView;
  public static final int sms_code = R.id.sms_code;
  public static final int statusText = R.id.statusText;
  public static final int status_text = R.id.status_text;
  public static final int submit_code_button = R.id.submit_code_button;
  public static final int suggestionList = R.id.suggestionList;
  public static final int summaryIcon = R.id.summaryIcon;
  public static final int tariffContainer = R.id.tariffContainer;
  public static final int tariffGroup = R.id.tariffGroup;
  public static final int tariffInfo = R.id.tariffInfo;
  public static final int tariffName = R.id.tariffName;
  public static final int tariffNote = R.id.tariffNote;
  public static final int tariffStatusIcon = R.id.tariffStatusIcon;
  public static final int tariffTitle = R.id.tariffTitle;
  public static final int taxiServiceName = R.id.taxiServiceName;
  public static final int tickets_list = R.id.tickets_list;
  public static final int time = R.id.time;
  public static final int timePicker = R.id.timePicker;
  public static final int timeText = R.id.timeText;
  public static final int titleText = R.id.titleText;
  public static final int titleView = R.id.titleView;
  public static final int tv_add_card = R.id.tv_add_card;
  public static final int useDefaultCardCheckbox = R.id.useDefaultCardCheckbox;
  public static final int variantBackground = R.id.variantBackground;
  public static final int variantIcon = R.id.variantIcon;
  public static final int variantPrice = R.id.variantPrice;
  public static final int variantTitle = R.id.variantTitle;
  public static final int variantsContainer = R.id.variantsContainer;
  public static final int variantsPanel = R.id.variantsPanel;
  public static final int web_view = R.id.web_view;
  public static final int zoomButton = R.id.zoomButton;
}
