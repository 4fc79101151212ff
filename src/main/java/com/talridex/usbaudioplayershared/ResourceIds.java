/*
 * Holds int constants for resource ids and nothing else: no methods and no other state. The first
 * part is a list of literal constants, each named after its own value, set out in blocks and
 * groups. The rest are named aliases, each assigned from a field of R.id, and several of them read
 * the same R.id field and so always hold equal values. Code may refer to a resource either by a
 * literal constant or by an alias. The two kinds are not linked here, so changing an id in R
 * changes only the aliases.
 */
package com.talridex.usbaudioplayershared;

/**
 * The class is final and declares no constructor, so it cannot be subclassed; instances would
 * carry no state of their own.
 */
public final class ResourceIds {
	/**
	 * The value of each literal constant is the digits of its name. Java forbids two fields with
	 * the same name, so no two literal constants can share a value. The aliases further down are
	 * different: several of them share an id. This first block runs in rising order with gaps,
	 * from 2131296345 to 2131296378.
	 */
	public static final int resourceId2131296345 = 2131296345;
	public static final int resourceId2131296347 = 2131296347;
	public static final int resourceId2131296348 = 2131296348;
	public static final int resourceId2131296349 = 2131296349;
	public static final int resourceId2131296350 = 2131296350;
	public static final int resourceId2131296351 = 2131296351;
	public static final int resourceId2131296357 = 2131296357;
	public static final int resourceId2131296359 = 2131296359;
	public static final int resourceId2131296360 = 2131296360;
	public static final int resourceId2131296361 = 2131296361;
	public static final int resourceId2131296362 = 2131296362;
	public static final int resourceId2131296363 = 2131296363;
	public static final int resourceId2131296364 = 2131296364;
	public static final int resourceId2131296365 = 2131296365;
	public static final int resourceId2131296366 = 2131296366;
	public static final int resourceId2131296367 = 2131296367;
	public static final int resourceId2131296368 = 2131296368;
	public static final int resourceId2131296370 = 2131296370;
	public static final int resourceId2131296371 = 2131296371;
	public static final int resourceId2131296372 = 2131296372;
	public static final int resourceId2131296373 = 2131296373;
	public static final int resourceId2131296374 = 2131296374;
	public static final int resourceId2131296375 = 2131296375;
	public static final int resourceId2131296376 = 2131296376;
	public static final int resourceId2131296377 = 2131296377;
	public static final int resourceId2131296378 = 2131296378;

	/**
	 * This second block also rises, from 2131296259 to 2131296344. All of its values are below
	 * those of the block above, so the blocks together are not one sorted list.
	 */
	public static final int resourceId2131296259 = 2131296259;
	public static final int resourceId2131296262 = 2131296262;
	public static final int resourceId2131296265 = 2131296265;
	public static final int resourceId2131296274 = 2131296274;
	public static final int resourceId2131296313 = 2131296313;
	public static final int resourceId2131296314 = 2131296314;
	public static final int resourceId2131296315 = 2131296315;
	public static final int resourceId2131296316 = 2131296316;
	public static final int resourceId2131296317 = 2131296317;
	public static final int resourceId2131296318 = 2131296318;
	public static final int resourceId2131296319 = 2131296319;
	public static final int resourceId2131296320 = 2131296320;
	public static final int resourceId2131296328 = 2131296328;
	public static final int resourceId2131296329 = 2131296329;
	public static final int resourceId2131296330 = 2131296330;
	public static final int resourceId2131296331 = 2131296331;
	public static final int resourceId2131296334 = 2131296334;
	public static final int resourceId2131296335 = 2131296335;
	public static final int resourceId2131296336 = 2131296336;
	public static final int resourceId2131296338 = 2131296338;
	public static final int resourceId2131296339 = 2131296339;
	public static final int resourceId2131296340 = 2131296340;
	public static final int resourceId2131296341 = 2131296341;
	public static final int resourceId2131296342 = 2131296342;
	public static final int resourceId2131296343 = 2131296343;
	public static final int resourceId2131296344 = 2131296344;

	/**
	 * From here the constants come in groups of five, each listed in rising order. Across groups,
	 * each column rises and stays within its own range: the first column runs from 2131296422 to
	 * 2131296488, and the last column from 2131297155 to 2131297229.
	 */
	public static final int resourceId2131296422 = 2131296422;
	public static final int resourceId2131296593 = 2131296593;
	public static final int resourceId2131296750 = 2131296750;
	public static final int resourceId2131297004 = 2131297004;
	public static final int resourceId2131297155 = 2131297155;

	public static final int resourceId2131296429 = 2131296429;
	public static final int resourceId2131296594 = 2131296594;
	public static final int resourceId2131296756 = 2131296756;
	public static final int resourceId2131297007 = 2131297007;
	public static final int resourceId2131297158 = 2131297158;

	public static final int resourceId2131296430 = 2131296430;
	public static final int resourceId2131296595 = 2131296595;
	public static final int resourceId2131296757 = 2131296757;
	public static final int resourceId2131297008 = 2131297008;
	public static final int resourceId2131297161 = 2131297161;

	public static final int resourceId2131296431 = 2131296431;
	public static final int resourceId2131296596 = 2131296596;
	public static final int resourceId2131296758 = 2131296758;
	public static final int resourceId2131297009 = 2131297009;
	public static final int resourceId2131297176 = 2131297176;

	public static final int resourceId2131296432 = 2131296432;
	public static final int resourceId2131296601 = 2131296601;
	public static final int resourceId2131296759 = 2131296759;
	public static final int resourceId2131297010 = 2131297010;
	public static final int resourceId2131297178 = 2131297178;

	public static final int resourceId2131296433 = 2131296433;
	public static final int resourceId2131296608 = 2131296608;
	public static final int resourceId2131296785 = 2131296785;
	public static final int resourceId2131297011 = 2131297011;
	public static final int resourceId2131297179 = 2131297179;

	public static final int resourceId2131296436 = 2131296436;
	public static final int resourceId2131296610 = 2131296610;
	public static final int resourceId2131296786 = 2131296786;
	public static final int resourceId2131297013 = 2131297013;
	public static final int resourceId2131297180 = 2131297180;

	public static final int resourceId2131296437 = 2131296437;
	public static final int resourceId2131296612 = 2131296612;
	public static final int resourceId2131296787 = 2131296787;
	public static final int resourceId2131297014 = 2131297014;
	public static final int resourceId2131297182 = 2131297182;

	public static final int resourceId2131296439 = 2131296439;
	public static final int resourceId2131296616 = 2131296616;
	public static final int resourceId2131296788 = 2131296788;
	public static final int resourceId2131297015 = 2131297015;
	public static final int resourceId2131297187 = 2131297187;

	public static final int resourceId2131296448 = 2131296448;
	public static final int resourceId2131296620 = 2131296620;
	public static final int resourceId2131296792 = 2131296792;
	public static final int resourceId2131297016 = 2131297016;
	public static final int resourceId2131297188 = 2131297188;

	public static final int resourceId2131296451 = 2131296451;
	public static final int resourceId2131296623 = 2131296623;
	public static final int resourceId2131296793 = 2131296793;
	public static final int resourceId2131297017 = 2131297017;
	public static final int resourceId2131297199 = 2131297199;

	public static final int resourceId2131296452 = 2131296452;
	public static final int resourceId2131296626 = 2131296626;
	public static final int resourceId2131296794 = 2131296794;
	public static final int resourceId2131297018 = 2131297018;
	public static final int resourceId2131297202 = 2131297202;

	public static final int resourceId2131296453 = 2131296453;
	public static final int resourceId2131296636 = 2131296636;
	public static final int resourceId2131296796 = 2131296796;
	public static final int resourceId2131297019 = 2131297019;
	public static final int resourceId2131297203 = 2131297203;

	public static final int resourceId2131296460 = 2131296460;
	public static final int resourceId2131296637 = 2131296637;
	public static final int resourceId2131296806 = 2131296806;
	public static final int resourceId2131297020 = 2131297020;
	public static final int resourceId2131297204 = 2131297204;

	public static final int resourceId2131296461 = 2131296461;
	public static final int resourceId2131296639 = 2131296639;
	public static final int resourceId2131296809 = 2131296809;
	public static final int resourceId2131297021 = 2131297021;
	public static final int resourceId2131297205 = 2131297205;

	public static final int resourceId2131296462 = 2131296462;
	public static final int resourceId2131296644 = 2131296644;
	public static final int resourceId2131296810 = 2131296810;
	public static final int resourceId2131297024 = 2131297024;
	public static final int resourceId2131297206 = 2131297206;

	public static final int resourceId2131296463 = 2131296463;
	public static final int resourceId2131296646 = 2131296646;
	public static final int resourceId2131296814 = 2131296814;
	public static final int resourceId2131297031 = 2131297031;
	public static final int resourceId2131297209 = 2131297209;

	public static final int resourceId2131296464 = 2131296464;
	public static final int resourceId2131296647 = 2131296647;
	public static final int resourceId2131296815 = 2131296815;
	public static final int resourceId2131297033 = 2131297033;
	public static final int resourceId2131297210 = 2131297210;

	public static final int resourceId2131296467 = 2131296467;
	public static final int resourceId2131296648 = 2131296648;
	public static final int resourceId2131296816 = 2131296816;
	public static final int resourceId2131297035 = 2131297035;
	public static final int resourceId2131297213 = 2131297213;

	public static final int resourceId2131296468 = 2131296468;
	public static final int resourceId2131296650 = 2131296650;
	public static final int resourceId2131296817 = 2131296817;
	public static final int resourceId2131297036 = 2131297036;
	public static final int resourceId2131297214 = 2131297214;

	public static final int resourceId2131296471 = 2131296471;
	public static final int resourceId2131296653 = 2131296653;
	public static final int resourceId2131296818 = 2131296818;
	public static final int resourceId2131297038 = 2131297038;
	public static final int resourceId2131297216 = 2131297216;

	public static final int resourceId2131296481 = 2131296481;
	public static final int resourceId2131296654 = 2131296654;
	public static final int resourceId2131296819 = 2131296819;
	public static final int resourceId2131297044 = 2131297044;
	public static final int resourceId2131297218 = 2131297218;

	public static final int resourceId2131296485 = 2131296485;
	public static final int resourceId2131296662 = 2131296662;
	public static final int resourceId2131296820 = 2131296820;
	public static final int resourceId2131297048 = 2131297048;
	public static final int resourceId2131297219 = 2131297219;

	public static final int resourceId2131296486 = 2131296486;
	public static final int resourceId2131296669 = 2131296669;
	public static final int resourceId2131296904 = 2131296904;
	public static final int resourceId2131297049 = 2131297049;
	public static final int resourceId2131297222 = 2131297222;

	public static final int resourceId2131296487 = 2131296487;
	public static final int resourceId2131296672 = 2131296672;
	public static final int resourceId2131296906 = 2131296906;
	public static final int resourceId2131297054 = 2131297054;
	public static final int resourceId2131297226 = 2131297226;

	public static final int resourceId2131296488 = 2131296488;
	public static final int resourceId2131296674 = 2131296674;
	public static final int resourceId2131296914 = 2131296914;
	public static final int resourceId2131297055 = 2131297055;
	public static final int resourceId2131297229 = 2131297229;

	/**
	 * The groups grow to six values here, each still listed in rising order. The first value of
	 * each group rises from 2131296379 to 2131296414 across the remaining groups.
	 */
	public static final int resourceId2131296379 = 2131296379;
	public static final int resourceId2131296497 = 2131296497;
	public static final int resourceId2131296677 = 2131296677;
	public static final int resourceId2131296916 = 2131296916;
	public static final int resourceId2131297056 = 2131297056;
	public static final int resourceId2131297231 = 2131297231;

	public static final int resourceId2131296380 = 2131296380;
	public static final int resourceId2131296498 = 2131296498;
	public static final int resourceId2131296680 = 2131296680;
	public static final int resourceId2131296917 = 2131296917;
	public static final int resourceId2131297065 = 2131297065;
	public static final int resourceId2131297233 = 2131297233;

	public static final int resourceId2131296381 = 2131296381;
	public static final int resourceId2131296500 = 2131296500;
	public static final int resourceId2131296681 = 2131296681;
	public static final int resourceId2131296918 = 2131296918;
	public static final int resourceId2131297066 = 2131297066;
	public static final int resourceId2131297245 = 2131297245;

	public static final int resourceId2131296382 = 2131296382;
	public static final int resourceId2131296502 = 2131296502;
	public static final int resourceId2131296682 = 2131296682;
	public static final int resourceId2131296928 = 2131296928;
	public static final int resourceId2131297068 = 2131297068;
	public static final int resourceId2131297246 = 2131297246;

	public static final int resourceId2131296383 = 2131296383;
	public static final int resourceId2131296510 = 2131296510;
	public static final int resourceId2131296686 = 2131296686;
	public static final int resourceId2131296934 = 2131296934;
	public static final int resourceId2131297070 = 2131297070;
	public static final int resourceId2131297247 = 2131297247;

	public static final int resourceId2131296384 = 2131296384;
	public static final int resourceId2131296515 = 2131296515;
	public static final int resourceId2131296690 = 2131296690;
	public static final int resourceId2131296939 = 2131296939;
	public static final int resourceId2131297071 = 2131297071;
	public static final int resourceId2131297249 = 2131297249;

	public static final int resourceId2131296385 = 2131296385;
	public static final int resourceId2131296519 = 2131296519;
	public static final int resourceId2131296692 = 2131296692;
	public static final int resourceId2131296940 = 2131296940;
	public static final int resourceId2131297083 = 2131297083;
	public static final int resourceId2131297250 = 2131297250;

	public static final int resourceId2131296386 = 2131296386;
	public static final int resourceId2131296521 = 2131296521;
	public static final int resourceId2131296700 = 2131296700;
	public static final int resourceId2131296944 = 2131296944;
	public static final int resourceId2131297090 = 2131297090;
	public static final int resourceId2131297251 = 2131297251;

	public static final int resourceId2131296387 = 2131296387;
	public static final int resourceId2131296522 = 2131296522;
	public static final int resourceId2131296701 = 2131296701;
	public static final int resourceId2131296945 = 2131296945;
	public static final int resourceId2131297091 = 2131297091;
	public static final int resourceId2131297252 = 2131297252;

	public static final int resourceId2131296388 = 2131296388;
	public static final int resourceId2131296526 = 2131296526;
	public static final int resourceId2131296703 = 2131296703;
	public static final int resourceId2131296946 = 2131296946;
	public static final int resourceId2131297092 = 2131297092;
	public static final int resourceId2131297253 = 2131297253;

	public static final int resourceId2131296390 = 2131296390;
	public static final int resourceId2131296527 = 2131296527;
	public static final int resourceId2131296705 = 2131296705;
	public static final int resourceId2131296961 = 2131296961;
	public static final int resourceId2131297093 = 2131297093;
	public static final int resourceId2131297258 = 2131297258;

	public static final int resourceId2131296391 = 2131296391;
	public static final int resourceId2131296528 = 2131296528;
	public static final int resourceId2131296709 = 2131296709;
	public static final int resourceId2131296963 = 2131296963;
	public static final int resourceId2131297094 = 2131297094;
	public static final int resourceId2131297259 = 2131297259;

	public static final int resourceId2131296392 = 2131296392;
	public static final int resourceId2131296529 = 2131296529;
	public static final int resourceId2131296712 = 2131296712;
	public static final int resourceId2131296964 = 2131296964;
	public static final int resourceId2131297095 = 2131297095;
	public static final int resourceId2131297261 = 2131297261;

	public static final int resourceId2131296393 = 2131296393;
	public static final int resourceId2131296530 = 2131296530;
	public static final int resourceId2131296724 = 2131296724;
	public static final int resourceId2131296966 = 2131296966;
	public static final int resourceId2131297096 = 2131297096;
	public static final int resourceId2131297263 = 2131297263;

	public static final int resourceId2131296394 = 2131296394;
	public static final int resourceId2131296534 = 2131296534;
	public static final int resourceId2131296726 = 2131296726;
	public static final int resourceId2131296975 = 2131296975;
	public static final int resourceId2131297099 = 2131297099;
	public static final int resourceId2131297266 = 2131297266;

	public static final int resourceId2131296395 = 2131296395;
	public static final int resourceId2131296539 = 2131296539;
	public static final int resourceId2131296729 = 2131296729;
	public static final int resourceId2131296977 = 2131296977;
	public static final int resourceId2131297105 = 2131297105;
	public static final int resourceId2131297267 = 2131297267;

	public static final int resourceId2131296400 = 2131296400;
	public static final int resourceId2131296542 = 2131296542;
	public static final int resourceId2131296730 = 2131296730;
	public static final int resourceId2131296979 = 2131296979;
	public static final int resourceId2131297106 = 2131297106;
	public static final int resourceId2131297274 = 2131297274;

	public static final int resourceId2131296401 = 2131296401;
	public static final int resourceId2131296543 = 2131296543;
	public static final int resourceId2131296731 = 2131296731;
	public static final int resourceId2131296982 = 2131296982;
	public static final int resourceId2131297120 = 2131297120;
	public static final int resourceId2131297277 = 2131297277;

	public static final int resourceId2131296402 = 2131296402;
	public static final int resourceId2131296545 = 2131296545;
	public static final int resourceId2131296735 = 2131296735;
	public static final int resourceId2131296985 = 2131296985;
	public static final int resourceId2131297135 = 2131297135;
	public static final int resourceId2131297281 = 2131297281;

	public static final int resourceId2131296403 = 2131296403;
	public static final int resourceId2131296556 = 2131296556;
	public static final int resourceId2131296739 = 2131296739;
	public static final int resourceId2131296989 = 2131296989;
	public static final int resourceId2131297139 = 2131297139;
	public static final int resourceId2131297282 = 2131297282;

	public static final int resourceId2131296407 = 2131296407;
	public static final int resourceId2131296559 = 2131296559;
	public static final int resourceId2131296742 = 2131296742;
	public static final int resourceId2131296990 = 2131296990;
	public static final int resourceId2131297145 = 2131297145;
	public static final int resourceId2131297283 = 2131297283;

	public static final int resourceId2131296408 = 2131296408;
	public static final int resourceId2131296566 = 2131296566;
	public static final int resourceId2131296743 = 2131296743;
	public static final int resourceId2131296992 = 2131296992;
	public static final int resourceId2131297146 = 2131297146;
	public static final int resourceId2131297292 = 2131297292;

	public static final int resourceId2131296409 = 2131296409;
	public static final int resourceId2131296575 = 2131296575;
	public static final int resourceId2131296745 = 2131296745;
	public static final int resourceId2131296994 = 2131296994;
	public static final int resourceId2131297147 = 2131297147;
	public static final int resourceId2131297295 = 2131297295;

	/**
	 * The last three groups go back to five values; only the six-value groups have a sixth value
	 * above 2131297283.
	 */
	public static final int resourceId2131296411 = 2131296411;
	public static final int resourceId2131296584 = 2131296584;
	public static final int resourceId2131296746 = 2131296746;
	public static final int resourceId2131297001 = 2131297001;
	public static final int resourceId2131297148 = 2131297148;

	public static final int resourceId2131296413 = 2131296413;
	public static final int resourceId2131296586 = 2131296586;
	public static final int resourceId2131296748 = 2131296748;
	public static final int resourceId2131297002 = 2131297002;
	public static final int resourceId2131297152 = 2131297152;

	public static final int resourceId2131296414 = 2131296414;
	public static final int resourceId2131296587 = 2131296587;
	public static final int resourceId2131296749 = 2131296749;
	public static final int resourceId2131297003 = 2131297003;
	public static final int resourceId2131297153 = 2131297153;
	/**
	 * Ids looked up by name rather than by value: each is the id in R.
	 */
	public static final int actionAddToPlaylist = R.id.action_add_to_playlist;
	public static final int actionDelete = R.id.action_delete;
	public static final int actionInsertToQueue = R.id.actionInsertToQueue;
	public static final int actionModeCloseButton = R.id.action_mode_close_button;
	public static final int actionPlay = R.id.action_play;
	public static final int actionPlayFolderNow = R.id.actionPlayFolderNow;
	public static final int actionPlayNow = R.id.actionPlayNow;
	public static final int actionPlayShare = R.id.actionPlayShare;
	public static final int actionSelectAll = R.id.action_select_all;
	public static final int actionShowTracksFromArtist = R.id.actionShowTracksFromArtist;
	public static final int actionUpOneLevel = R.id.action_up_one_level;
	public static final int addStation = R.id.addStation;
	public static final int addToPlaylistButton = R.id.addToPlaylistButton;
	public static final int addToQueueAction = R.id.addToQueueAction;
	public static final int addTracksToPlayList = R.id.addTracksToPlayList;
	public static final int addTracksToQueueAction = R.id.addTracksToQueueAction;
	public static final int albumArt = R.id.albumArt;
	public static final int albumArtistEdit = R.id.albumArtistEdit;
	public static final int albumCover = R.id.albumCover;
	public static final int albumEdit = R.id.albumEdit;
	public static final int albumMenuButton = R.id.albumMenuButton;
	public static final int albumOverlay = R.id.albumOverlay;
	public static final int albumPlayButton = R.id.albumPlayButton;
	public static final int albumRow = R.id.albumRow;
	public static final int albumSubtitle = R.id.albumSubtitle;
	public static final int albumTitle = R.id.albumTitle;
	public static final int artistEdit = R.id.artistEdit;
	public static final int backgroundLayout = R.id.backgroundLayout;
	public static final int badgeImage = R.id.badge_image;
	public static final int bandEnabledSwitch = R.id.bandEnabledSwitch;
	public static final int bandFreqEdit = R.id.bandFreqEdit;
	public static final int bandGainEdit = R.id.bandGainEdit;
	public static final int bandIndexText = R.id.bandIndexText;
	public static final int bandList = R.id.bandList;
	public static final int bandQEdit = R.id.bandQEdit;
	public static final int bandSpinner = R.id.bandSpinner;
	public static final int bottomSheet = R.id.standard_bottom_sheet;
	public static final int cancelButton = R.id.cancelButton;
	public static final int checkBox = R.id.checkBox;
	/**
	 * chipDsd, dsdChip and resourceIdChipDsd read three differently named R.id fields. The same
	 * pattern holds for the FLAC, MP3, OGG, Opus, WAV and WavPack chips, so these are separate
	 * ids, not aliases of one another.
	 */
	public static final int chipDsd = R.id.chipDsd;
	public static final int chipFlac = R.id.chipFlac;
	public static final int chipMp3 = R.id.chipMp3;
	public static final int chipOgg = R.id.chipOgg;
	public static final int chipOpus = R.id.chipOpus;
	public static final int chipWav = R.id.chipWav;
	public static final int chipWavpack = R.id.chipWavpack;
	/**
	 * resourceIdLowerN reads the same R.id.clear_database field, so the two always hold equal
	 * values.
	 */
	public static final int clearDatabaseItem = R.id.clear_database;
	public static final int closeButton = R.id.closeButton;
	public static final int composerEdit = R.id.composerEdit;
	public static final int copyButton = R.id.copyButton;
	public static final int countText = R.id.count_text;
	public static final int cover2Image = R.id.cover2Image;
	public static final int cover3Image = R.id.cover3Image;
	public static final int cover4Image = R.id.cover4Image;
	public static final int cover5Image = R.id.cover5Image;
	public static final int coverImage = R.id.cover_image;
	public static final int crossFeedGfxView = R.id.crossFeedGfxView;
	public static final int deleteImageButton = R.id.deleteImageButton;
	public static final int descendingCheckBox = R.id.descendingCheckBox;
	public static final int detailText = R.id.detailText;
	public static final int dialogOkButton = R.id.dialogOkButton;
	public static final int drawerLayout = R.id.drawerLayout;
	public static final int dsdChip = R.id.dsdChip;
	public static final int durationContainer = R.id.durationContainer;
	public static final int durationText = R.id.durationText;
	public static final int editMetaButton = R.id.editMetaButton;
	public static final int embeddedImage = R.id.embeddedImage;
	public static final int exportStations = R.id.exportStations;
	/**
	 * favoriteButton and favouriteButton read two different R.id fields, so they do not hold the
	 * same id.
	 */
	public static final int favoriteButton = R.id.favoriteButton;
	public static final int favouriteButton = R.id.favouriteButton;
	public static final int favouritesLayout = R.id.favouritesLayout;
	public static final int fileList = R.id.file_list;
	public static final int filterChipGroup = R.id.filterChipGroup;
	public static final int firstOptionRadio = R.id.firstOptionRadio;
	public static final int flacChip = R.id.flacChip;
	public static final int formatChipGroup = R.id.formatChipGroup;
	public static final int fragmentContainer = R.id.fragmentContainer;
	public static final int frameContainer = R.id.frame_container;
	public static final int genreEdit = R.id.genreEdit;
	public static final int goButton = R.id.goButton;
	public static final int headerTextView = R.id.headerTextView;
	public static final int hiResBadge = R.id.hiResBadge;
	public static final int hiResIcon = R.id.hiResIcon;
	public static final int homeImageButton = R.id.homeImageButton;
	public static final int importStations = R.id.importStations;
	public static final int infoButton = R.id.infoButton;
	public static final int infoItem = R.id.infoItem;
	public static final int itemDetail = R.id.itemDetail;
	public static final int itemIcon = R.id.itemIcon;
	public static final int itemMenuButton = R.id.itemMenuButton;
	public static final int itemName = R.id.itemName;
	public static final int leftBlocker = R.id.leftBlocker;
	public static final int line1 = R.id.line1;
	public static final int line2 = R.id.line2;
	public static final int listItemBadge = R.id.listItemBadge;
	public static final int listItemContainer = R.id.listItemContainer;
	public static final int listItemCover = R.id.listItemCover;
	public static final int listItemSecondaryCover = R.id.listItemSecondaryCover;
	public static final int listItemSubtitle = R.id.listItemSubtitle;
	public static final int listItemTitle = R.id.listItemTitle;
	public static final int menuAbout = R.id.menuAbout;
	public static final int menuAutoGain = R.id.menuAutoGain;
	public static final int menuButton = R.id.menuButton;
	public static final int menuDeletePreset = R.id.menuDeletePreset;
	public static final int menuEnable = R.id.menuEnable;
	public static final int menuExportPresets = R.id.menuExportPresets;
	public static final int menuImportPresets = R.id.menuImportPresets;
	public static final int menuLoadPreset = R.id.menuLoadPreset;
	public static final int menuReset = R.id.menuReset;
	public static final int menuSavePreset = R.id.menuSavePreset;
	public static final int menuTenBandMode = R.id.menuTenBandMode;
	public static final int metaDataText = R.id.metaDataText;
	public static final int miniPlayerCard = R.id.miniPlayerCard;
	/**
	 * This alias reads R.id.mixerViewId; no other alias reads that field.
	 */
	public static final int mixerGfxView = R.id.mixerViewId;
	public static final int moreAlbumsContainer = R.id.moreAlbumsContainer;
	public static final int morphItGfxView = R.id.morphItGfxView;
	public static final int mp3Chip = R.id.mp3Chip;
	public static final int navCast = R.id.navCast;
	public static final int navClearQueue = R.id.navClearQueue;
	public static final int navDecoder = R.id.navDecoder;
	public static final int navDlna = R.id.navDlna;
	public static final int navDropbox = R.id.navDropbox;
	public static final int navExit = R.id.navExit;
	public static final int navFileBrowser = R.id.navFileBrowser;
	public static final int navigationView = R.id.navigationView;
	public static final int navInfo = R.id.navInfo;
	public static final int navLibrary = R.id.navLibrary;
	public static final int navNetworkDebug = R.id.navNetworkDebug;
	public static final int navNetworkShares = R.id.navNetworkShares;
	public static final int navPlaylists = R.id.navPlaylists;
	public static final int navRadioStations = R.id.navRadioStations;
	public static final int navSendLog = R.id.navSendLog;
	public static final int navSettings = R.id.navSettings;
	public static final int navShoutcast = R.id.navShoutcast;
	public static final int navSleepTimer = R.id.navSleepTimer;
	public static final int navTidal = R.id.navTidal;
	public static final int navUpnpService = R.id.navUpnpService;
	public static final int navVeltabex = R.id.navVeltabex;
	public static final int nextButton = R.id.nextButton;
	public static final int notificationAlbum = R.id.notificationAlbum;
	public static final int notificationAlbumArt = R.id.notificationAlbumArt;
	public static final int notificationArtist = R.id.notificationArtist;
	/**
	 * This reads R.id.playPauseButton, the same field as playPauseButton below, so the
	 * notification button and the player button share one id.
	 */
	public static final int notificationPlayPause = R.id.playPauseButton;
	public static final int notificationRoot = R.id.notificationRoot;
	public static final int notificationTrackTitle = R.id.notificationTrackTitle;
	public static final int oggChip = R.id.oggChip;
	public static final int okButton = R.id.okButton;
	public static final int opusChip = R.id.opusChip;
	public static final int outputLevelText = R.id.outputLevelText;
	public static final int overlayImage = R.id.overlayImage;
	public static final int pasteButton = R.id.pasteButton;
	public static final int pathLabel = R.id.pathLabel;
	public static final int pathText = R.id.pathText;
	public static final int playButton = R.id.play_button;
	/**
	 * The three playlist aliases read the same R.id fields as resourceIdLowerG2, resourceIdLowerQ2
	 * and resourceIdLowerP2 below, so each pair always holds equal values.
	 */
	public static final int playlistArt = R.id.resourceIdLowerG2;
	public static final int playlistSubtitle = R.id.resourceIdLowerQ2;
	public static final int playlistTitle = R.id.resourceIdLowerP2;
	public static final int playPauseButton = R.id.playPauseButton;
	public static final int playTrackNext = R.id.playTrackNext;
	public static final int previewRecyclerView = R.id.previewRecyclerView;
	public static final int previousButton = R.id.previousButton;
	public static final int progressBar = R.id.progressBar;
	public static final int progressText = R.id.progressText;
	public static final int qualityCancelButton = R.id.qualityCancelButton;
	public static final int qualityHighBitrate = R.id.qualityHighBitrate;
	public static final int qualityHighBitrateCell = R.id.qualityHighBitrateCell;
	public static final int qualityLossless = R.id.qualityLossless;
	public static final int qualityLossless16Bit44kCell = R.id.qualityLossless16Bit44kCell;
	public static final int qualityLossless16Bit48kCell = R.id.qualityLossless16Bit48kCell;
	public static final int qualityLossless16BitCell = R.id.qualityLossless16BitCell;
	public static final int qualityLosslessHires = R.id.qualityLosslessHires;
	public static final int qualityLowBitrate = R.id.qualityLowBitrate;
	public static final int qualityLowBitrateCell = R.id.qualityLowBitrateCell;
	public static final int qualityOkButton = R.id.qualityOkButton;
	public static final int queueImageButton = R.id.queueImageButton;
	public static final int recyclerView = R.id.recyclerView;
	public static final int remoteOffItem = R.id.play_local;
	public static final int remoteOnItem = R.id.play_remote;
	public static final int resetItem = R.id.reset_playback;
	/**
	 * resourceIdArtImage, resourceIdArtistText and resourceIdTitleText read the same R.id fields
	 * as albumCover, albumSubtitle and albumTitle.
	 */
	public static final int resourceIdArtImage = R.id.albumCover;
	public static final int resourceIdArtistText = R.id.albumSubtitle;
	public static final int resourceIdB = R.id.resourceIdB;
	public static final int resourceIdC4 = R.id.resourceIdC4;
	public static final int resourceIdChipDsd = R.id.resourceIdChipDsd;
	public static final int resourceIdChipFlac = R.id.resourceIdChipFlac;
	public static final int resourceIdChipGroup = R.id.resourceIdChipGroup;
	public static final int resourceIdChipMp3 = R.id.resourceIdChipMp3;
	public static final int resourceIdChipOgg = R.id.resourceIdChipOgg;
	public static final int resourceIdChipOpus = R.id.resourceIdChipOpus;
	public static final int resourceIdChipWav = R.id.resourceIdChipWav;
	public static final int resourceIdChipWavPack = R.id.resourceIdChipWavPack;
	public static final int resourceIdCover = R.id.resourceIdCover;
	/**
	 * This reads the same field as actionModeCloseButton.
	 */
	public static final int resourceIdG = R.id.action_mode_close_button;
	public static final int resourceIdJ1 = R.id.resourceIdJ1;
	/**
	 * This reads the same field as bottomSheet.
	 */
	public static final int resourceIdJ2 = R.id.standard_bottom_sheet;
	public static final int resourceIdK = R.id.resourceIdK;
	/**
	 * resourceIdL holds the same id as remoteOnItem, and resourceIdLowerE0 the same as
	 * remoteOffItem.
	 */
	public static final int resourceIdL = R.id.play_remote;
	public static final int resourceIdLowerA5 = R.id.resourceIdLowerA5;
	public static final int resourceIdLowerC4 = R.id.resourceIdLowerC4;
	public static final int resourceIdLowerE0 = R.id.play_local;
	/**
	 * This reads the same field as resetItem.
	 */
	public static final int resourceIdLowerF0 = R.id.reset_playback;
	public static final int resourceIdLowerG2 = R.id.resourceIdLowerG2;
	public static final int resourceIdLowerI = R.id.resourceIdLowerI;
	public static final int resourceIdLowerJ = R.id.resourceIdLowerJ;
	public static final int resourceIdLowerK = R.id.resourceIdLowerK;
	/**
	 * This reads the same field as clearDatabaseItem.
	 */
	public static final int resourceIdLowerN = R.id.clear_database;
	/**
	 * actionUpOneLevel, upOneLevel and this field all read R.id.action_up_one_level, so all three
	 * hold one id.
	 */
	public static final int resourceIdLowerN0 = R.id.action_up_one_level;
	public static final int resourceIdLowerN3 = R.id.resourceIdLowerN3;
	public static final int resourceIdLowerO = R.id.resourceIdLowerO;
	public static final int resourceIdLowerO5 = R.id.resourceIdLowerO5;
	public static final int resourceIdLowerP = R.id.resourceIdLowerP;
	public static final int resourceIdLowerP0 = R.id.resourceIdLowerP0;
	public static final int resourceIdLowerP2 = R.id.resourceIdLowerP2;
	public static final int resourceIdLowerQ2 = R.id.resourceIdLowerQ2;
	public static final int resourceIdLowerQ5 = R.id.resourceIdLowerQ5;
	public static final int resourceIdLowerR = R.id.resourceIdLowerR;
	public static final int resourceIdLowerS3 = R.id.resourceIdLowerS3;
	public static final int resourceIdLowerT2 = R.id.resourceIdLowerT2;
	public static final int resourceIdLowerU = R.id.resourceIdLowerU;
	public static final int resourceIdLowerW = R.id.resourceIdLowerW;
	public static final int resourceIdLowerW2 = R.id.resourceIdLowerW2;
	public static final int resourceIdLowerW3 = R.id.resourceIdLowerW3;
	public static final int resourceIdLowerZ1 = R.id.resourceIdLowerZ1;
	public static final int resourceIdM = R.id.resourceIdM;
	public static final int resourceIdMenu = R.id.resourceIdMenu;
	/**
	 * This reads R.id.resourceIdLowerT2, so it always equals resourceIdLowerT2 rather than any
	 * "O3" field of R.
	 */
	public static final int resourceIdO3 = R.id.resourceIdLowerT2;
	public static final int resourceIdP4 = R.id.resourceIdP4;
	public static final int resourceIdPlay = R.id.resourceIdPlay;
	/**
	 * resourceIdPreviewRecyclerView equals previewRecyclerView, and resourceIdSearchView equals
	 * searchView; each pair reads one R.id field.
	 */
	public static final int resourceIdPreviewRecyclerView = R.id.previewRecyclerView;
	public static final int resourceIdQ3 = R.id.resourceIdQ3;
	public static final int resourceIdSearchView = R.id.searchView;
	public static final int resourceIdSubtitle = R.id.resourceIdSubtitle;
	public static final int resourceIdTitle = R.id.resourceIdTitle;
	public static final int resourceIdTitleText = R.id.albumTitle;
	public static final int resourceIdV2 = R.id.resourceIdV2;
	public static final int resourceIdV3 = R.id.resourceIdV3;
	public static final int resourceIdV4 = R.id.resourceIdV4;
	/**
	 * This reads R.id.scan_database, the same field as scanDatabaseItem.
	 */
	public static final int resourceIdW = R.id.scan_database;
	public static final int resourceIdW3 = R.id.resourceIdW3;
	public static final int resourceIdW4 = R.id.resourceIdW4;
	public static final int resourceIdX1 = R.id.resourceIdX1;
	public static final int resourceIdY = R.id.resourceIdY;
	public static final int rowIcon = R.id.row_icon;
	public static final int rowLayout = R.id.rowLayout;
	public static final int rowMenu = R.id.row_menu;
	public static final int rowRelative = R.id.row_relative;
	public static final int rowSubtitle = R.id.rowSubtitle;
	public static final int rowTitle = R.id.row_title;
	public static final int scanDatabaseItem = R.id.scan_database;
	public static final int scrollOverlay = R.id.scrollOverlay;
	public static final int scrollView = R.id.scrollView;
	public static final int searchImageButton = R.id.searchImageButton;
	public static final int searchResultsLayout = R.id.searchResultsLayout;
	public static final int searchSectionsLayout = R.id.searchSectionsLayout;
	public static final int searchView = R.id.searchView;
	public static final int secondOptionRadio = R.id.secondOptionRadio;
	public static final int sectionLabel = R.id.sectionLabel;
	public static final int sectionSubtitle = R.id.sectionSubtitle;
	public static final int sectionTitle = R.id.sectionTitle;
	public static final int selectAll = R.id.selectAll;
	public static final int setImageButton = R.id.setImageButton;
	public static final int settingsImageButton = R.id.settingsImageButton;
	public static final int shareButton = R.id.shareButton;
	public static final int shareHostText = R.id.shareHostText;
	public static final int shareUserText = R.id.shareUserText;
	public static final int sheetContent = R.id.sheetContent;
	public static final int sheetHeader = R.id.sheetHeader;
	public static final int shuffleButton = R.id.shuffleButton;
	public static final int sleepTimerActionButton = R.id.sleepTimerActionButton;
	public static final int sleepTimerCancelButton = R.id.sleepTimerCancelButton;
	public static final int sleepTimerFinishTrackCheckBox = R.id.sleepTimerFinishTrackCheckBox;
	public static final int sleepTimerHoursSeekBar = R.id.sleepTimerHoursSeekBar;
	public static final int sleepTimerMinutesSeekBar = R.id.sleepTimerMinutesSeekBar;
	public static final int sleepTimerText = R.id.sleepTimerText;
	public static final int sortAction = R.id.sortAction;
	public static final int sortRadioGroup = R.id.sortRadioGroup;
	public static final int stationList = R.id.stationList;
	public static final int subtitleText = R.id.subtitleText;
	public static final int tabLayout = R.id.tabLayout;
	public static final int tbEqViewer = R.id.tbEqViewer;
	public static final int tenBandPanel = R.id.tenBandPanel;
	public static final int textContainer = R.id.textContainer;
	public static final int thirdOptionRadio = R.id.thirdOptionRadio;
	public static final int tidalLoginItem = R.id.tidalLoginItem;
	public static final int tidalQualityItem = R.id.tidalQualityItem;
	public static final int titleEdit = R.id.titleEdit;
	public static final int titleText = R.id.titleText;
	public static final int toolbar = R.id.toolbar;
	public static final int touchBlocker = R.id.touch_blocker;
	public static final int trackCountTextView = R.id.trackCountTextView;
	public static final int trackNrEdit = R.id.trackNrEdit;
	public static final int trackSectionSubtitle = R.id.trackSectionSubtitle;
	public static final int tracksSectionLabel = R.id.tracksSectionLabel;
	/**
	 * upOneLevel reads the same R.id field as actionUpOneLevel and resourceIdLowerN0.
	 */
	public static final int upOneLevel = R.id.action_up_one_level;
	public static final int viewPager = R.id.viewPager;
	public static final int volumeImageButton = R.id.volumeImageButton;
	public static final int wavChip = R.id.wavChip;
	public static final int wavPackChip = R.id.wavPackChip;
	public static final int webView = R.id.webView;
	public static final int yearEdit = R.id.yearEdit;
}
