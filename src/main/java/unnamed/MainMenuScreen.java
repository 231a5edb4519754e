/*
 * Runs the main contact-list screen: it builds the popup menus for the screen itself, for a chosen
 * group, contact or room section, and for pending notifications, then carries out the picked entry
 * in onOverlayShown, which switches on item.y. The case numbers match the first number given to
 * each menu entry built here. Actions that wait for an answer store a mode in pendingDialog, and
 * onAlertAccepted, onAlertCancelled and onTextEntered read that mode to decide the effect. Server
 * replies come in through onResponse, typed text moves the selection through searchFor,
 * selectMatch and pickMatch, and paintOverlay draws the current notification icon. init must run
 * before any method that touches the contact list.
 */
package unnamed;

import com.quabedor.Quabedor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main contact-list screen. One onOverlayShown switch handles the actions of every menu it
 * builds, and pendingDialog records which dialog or text box is waiting for an answer.
 */
public class MainMenuScreen extends MenuPanel implements KeyHandler, Command, TextInputListener, MenuListener, DataListener, ResponseListener {
   /**
    * Notification icons are loaded lazily on first paint and shared by all instances.
    * resetAlerts drops some of them when nothing is pending, so they are loaded again
    * next time.
    */
   private static Image messageIcon;
   private static Image callIcon;
   private static Image buzzIcon;
   private static Image authIcon;
   private static Image chatIcon;
   private static Image fileIcon;
   private static Image voicemailIcon;
   /**
    * Keys passed to Account2.getTextById and Account2.formatTextWithArg. They are public and not final, so any
    * class can read or change them.
    */
   public static int ID_526 = 526;
   public static int ID_527 = 527;
   public static int ID_528 = 528;
   public static int ID_529 = 529;
   public static int ID_530 = 530;
   public static int ID_531 = 531;
   public static int ID_532 = 532;
   public static int ID_533 = 533;
   public static int ID_534 = 534;
   public static int ID_535 = 535;
   public static int ID_536 = 536;
   public static int ID_537 = 537;
   public static int ID_538 = 538;
   public static int ID_539 = 539;
   public static int ID_540 = 540;
   public static int ID_541 = 541;
   public static int ID_542 = 542;
   public static int ID_543 = 543;
   public static int ID_544 = 544;
   public static int ID_545 = 545;
   public static int ID_546 = 546;
   public static int ID_547 = 547;
   public static int ID_549 = 549;
   public static int ID_550 = 550;
   public static int ID_551 = 551;
   public static int ID_1 = 1;
   public static int ID_501 = 501;
   public static int ID_502 = 502;
   public static int ID_503 = 503;
   public static int ID_504 = 504;
   public static int ID_505 = 505;
   public static int ID_506 = 506;
   public static int ID_507 = 507;
   public static int ID_508 = 508;
   public static int ID_509 = 509;
   public static int ID_513 = 513;
   public static int ID_514 = 514;
   public static int ID_515 = 515;
   public static int ID_516 = 516;
   public static int ID_517 = 517;
   public static int ID_518 = 518;
   public static int ID_519 = 519;
   public static int ID_520 = 520;
   public static int ID_522 = 522;
   public static int ID_523 = 523;
   public static int ID_524 = 524;
   public static int ID_525 = 525;
   public static int ID_578 = 578;
   public static int ID_579 = 579;
   public static int ID_580 = 580;
   public static int ID_581 = 581;
   public static int ID_582 = 582;
   public static int ID_583 = 583;
   public static int ID_584 = 584;
   public static int ID_585 = 585;
   public static int ID_586 = 586;
   public static int ID_587 = 587;
   public static int ID_588 = 588;
   public static int ID_589 = 589;
   public static int ID_590 = 590;
   public static int ID_591 = 591;
   public static int ID_592 = 592;
   public static int ID_593 = 593;
   public static int ID_594 = 594;
   public static int ID_595 = 595;
   public static int ID_596 = 596;
   public static int ID_597 = 597;
   public static int ID_598 = 598;
   public static int ID_599 = 599;
   public static int ID_600 = 600;
   public static int ID_601 = 601;
   public static int ID_602 = 602;
   public static int ID_603 = 603;
   public static int ID_604 = 604;
   public static int ID_605 = 605;
   public static int ID_606 = 606;
   public static int ID_607 = 607;
   public static int ID_608 = 608;
   public static int ID_609 = 609;
   public static int ID_553 = 553;
   public static int ID_554 = 554;
   public static int ID_556 = 556;
   public static int ID_557 = 557;
   public static int ID_558 = 558;
   public static int ID_559 = 559;
   public static int ID_560 = 560;
   public static int ID_561 = 561;
   public static int ID_565 = 565;
   public static int ID_567 = 567;
   public static int ID_570 = 570;
   public static int ID_571 = 571;
   public static int ID_572 = 572;
   public static int ID_573 = 573;
   public static int ID_574 = 574;
   public static int ID_575 = 575;
   public static int ID_576 = 576;
   public static int ID_1001 = 1001;
   public static int ID_1002 = 1002;
   public static int ID_1003 = 1003;
   public static int ID_1004 = 1004;
   public static int ID_1005 = 1005;
   public static int ID_1006 = 1006;
   public static int ID_1007 = 1007;
   public static int ID_1008 = 1008;
   public static int ID_1009 = 1009;
   public static int ID_1010 = 1010;
   public static int ID_1011 = 1011;
   public static int ID_1012 = 1012;
   public static int ID_1018 = 1018;
   public static int ID_1019 = 1019;
   public static int ID_1020 = 1020;
   public static int ID_1021 = 1021;
   public static int ID_1022 = 1022;
   public static int ID_1023 = 1023;
   public static int ID_1024 = 1024;
   public static int ID_1026 = 1026;
   public static int ID_1027 = 1027;
   public static int ID_1028 = 1028;
   public static int ID_1029 = 1029;
   public static int ID_1032 = 1032;
   public static int ID_1033 = 1033;
   public static int ID_1034 = 1034;
   public static int ID_1035 = 1035;
   public static int ID_1036 = 1036;
   public static int ID_1038 = 1038;
   public static int ID_1040 = 1040;
   public static int ID_1041 = 1041;
   public static int ID_1042 = 1042;
   public static int ID_1043 = 1043;
   public static int ID_1044 = 1044;
   public static int ID_1045 = 1045;
   public static int ID_1046 = 1046;
   public static int ID_1047 = 1047;
   public static int ID_1049 = 1049;
   public static int ID_1050 = 1050;
   public static int ID_1056 = 1056;
   public static int ID_1057 = 1057;
   public static int ID_1058 = 1058;
   public static int ID_1059 = 1059;
   public static int ID_1060 = 1060;
   public static int ID_1061 = 1061;
   public static int ID_1062 = 1062;
   public static int ID_1063 = 1063;
   public static int ID_1064 = 1064;
   public static int ID_1065 = 1065;
   public static int ID_1066 = 1066;
   public static int ID_1077 = 1077;
   public static int ID_1079 = 1079;
   public static int ID_1080 = 1080;
   public static int ID_1081 = 1081;
   public static int ID_1082 = 1082;
   public static int ID_1084 = 1084;
   public static int ID_1085 = 1085;
   public static int ID_1086 = 1086;
   public static int ID_1087 = 1087;
   public static int ID_1088 = 1088;
   public static int ID_1089 = 1089;
   public static int ID_1090 = 1090;
   public static int ID_1091 = 1091;
   public static int ID_1092 = 1092;
   public static int ID_1093 = 1093;
   public static int ID_1094 = 1094;
   public static int ID_1095 = 1095;
   public static int ID_1096 = 1096;
   public static int ID_1098 = 1098;
   public static int ID_1099 = 1099;
   public static int ID_1100 = 1100;
   public static int ID_1101 = 1101;
   public static int ID_1102 = 1102;
   public static int ID_1103 = 1103;
   public static int ID_1104 = 1104;
   public static int ID_1105 = 1105;
   public static int ID_1106 = 1106;
   public static int ID_1502 = 1502;
   public static int ID_1503 = 1503;
   public static int ID_1504 = 1504;
   public static int ID_1505 = 1505;
   public static int ID_1506 = 1506;
   public static int ID_1507 = 1507;
   public static int ID_1508 = 1508;
   public static int ID_1509 = 1509;
   public static int ID_1510 = 1510;
   public static int ID_1511 = 1511;
   public static int ID_1512 = 1512;
   public static int ID_1513 = 1513;
   public static int ID_1514 = 1514;
   public static int ID_1516 = 1516;
   public static int ID_1517 = 1517;
   public static int ID_1518 = 1518;
   public static int ID_1519 = 1519;
   public static int ID_1520 = 1520;
   public static int ID_1521 = 1521;
   public static int ID_1522 = 1522;
   public static int ID_1523 = 1523;
   public static int ID_1524 = 1524;
   public static int ID_1525 = 1525;
   public static int ID_2001 = 2001;
   public static int ID_2002 = 2002;
   public static int ID_2004 = 2004;
   public static int ID_2005 = 2005;
   public static int ID_2006 = 2006;
   public static int ID_2501 = 2501;
   public static int ID_3001 = 3001;
   public static int ID_3002 = 3002;
   public static int ID_3003 = 3003;
   public static int ID_3004 = 3004;
   public static int ID_3005 = 3005;
   public static int ID_3006 = 3006;
   public static int ID_3007 = 3007;
   public static int ID_3008 = 3008;
   public static int ID_3009 = 3009;
   public static int ID_3010 = 3010;
   public static int ID_3011 = 3011;
   public static int ID_3012 = 3012;
   public static int ID_3014 = 3014;
   public static int ID_3501 = 3501;
   public static int ID_3502 = 3502;
   public static int ID_3503 = 3503;
   public static int ID_3504 = 3504;
   public static int ID_3505 = 3505;
   public static int ID_3506 = 3506;
   public static int ID_3507 = 3507;
   public static int ID_3508 = 3508;
   public static int ID_3509 = 3509;
   public static int ID_3510 = 3510;
   public static int ID_3511 = 3511;
   public static int ID_3512 = 3512;
   public static int ID_3513 = 3513;
   public static int ID_3515 = 3515;
   public static int ID_3516 = 3516;
   public static int ID_3517 = 3517;
   public static int ID_3518 = 3518;
   public static int ID_3519 = 3519;
   public static int ID_3520 = 3520;
   public static int ID_3521 = 3521;
   public static int ID_3522 = 3522;
   public static int ID_3523 = 3523;
   public static int ID_3524 = 3524;
   public static int ID_3525 = 3525;
   public static int ID_3526 = 3526;
   public static int ID_3527 = 3527;
   public static int ID_3528 = 3528;
   public static int ID_3529 = 3529;
   public static int ID_3530 = 3530;
   public static int ID_3531 = 3531;
   public static int ID_3532 = 3532;
   public static int ID_3533 = 3533;
   public static int ID_3534 = 3534;
   public static int ID_3535 = 3535;
   public static int ID_3536 = 3536;
   public static int ID_3537 = 3537;
   public static int ID_3538 = 3538;
   public static int ID_3539 = 3539;
   public static int ID_3540 = 3540;
   public static int ID_3541 = 3541;
   public static int ID_3542 = 3542;
   public static int ID_3543 = 3543;
   public static int ID_3544 = 3544;
   public static int ID_3545 = 3545;
   public static int ID_3546 = 3546;
   public static int ID_3547 = 3547;
   public static int ID_3548 = 3548;
   public static int ID_4001 = 4001;
   public static int ID_4002 = 4002;
   public static int ID_4003 = 4003;
   public static int ID_4004 = 4004;
   public static int ID_4005 = 4005;
   public static int ID_4006 = 4006;
   public static int ID_4007 = 4007;
   public static int ID_4008 = 4008;
   public static int ID_4010 = 4010;
   public static int ID_4011 = 4011;
   public static int ID_4012 = 4012;
   public static int ID_4014 = 4014;
   public static int ID_4015 = 4015;
   public static int ID_4016 = 4016;
   public static int ID_4017 = 4017;
   public static int ID_4019 = 4019;
   public static int ID_4020 = 4020;
   public static int ID_4021 = 4021;
   public static int ID_4022 = 4022;
   public static int ID_4023 = 4023;
   public static int ID_4024 = 4024;
   public static int ID_4025 = 4025;
   public static int ID_4026 = 4026;
   public static int ID_4027 = 4027;
   public static int ID_4028 = 4028;
   public static int ID_4029 = 4029;
   public static int ID_4030 = 4030;
   public static int ID_4031 = 4031;
   public static int ID_4032 = 4032;
   public static int ID_4034 = 4034;
   public static int ID_4035 = 4035;
   public static int ID_4036 = 4036;
   public static int ID_4037 = 4037;
   public static int ID_4038 = 4038;
   public static int ID_4039 = 4039;
   public static int ID_4040 = 4040;
   public static int ID_4041 = 4041;
   public static int ID_4042 = 4042;
   public static int ID_4045 = 4045;
   public static int ID_4046 = 4046;
   public static int ID_4047 = 4047;
   public static int ID_4048 = 4048;
   public static int ID_4049 = 4049;
   public static int ID_4052 = 4052;
   public static int ID_4053 = 4053;
   public static int ID_4054 = 4054;
   public static int ID_4055 = 4055;
   public static int ID_4056 = 4056;
   public static int ID_4058 = 4058;
   public static int ID_4059 = 4059;
   public static int ID_4060 = 4060;
   public static int ID_4061 = 4061;
   public static int ID_4062 = 4062;
   public static int ID_4063 = 4063;
   public static int ID_4064 = 4064;
   public static int ID_4066 = 4066;
   public static int ID_4067 = 4067;
   public static int ID_4068 = 4068;
   public static int ID_4069 = 4069;
   public static int ID_4070 = 4070;
   public static int ID_4072 = 4072;
   public static int ID_4074 = 4074;
   public static int ID_4077 = 4077;
   public static int ID_4078 = 4078;
   public static int ID_4079 = 4079;
   public static int ID_4080 = 4080;
   public static int ID_4081 = 4081;
   public static int ID_4082 = 4082;
   public static int ID_4085 = 4085;
   public static int ID_4086 = 4086;
   public static int ID_4087 = 4087;
   public static int ID_4088 = 4088;
   public static int ID_4089 = 4089;
   public static int ID_4090 = 4090;
   public static int ID_4092 = 4092;
   public static int ID_4094 = 4094;
   public static int ID_4095 = 4095;
   public static int ID_4097 = 4097;
   public static int ID_4098 = 4098;
   public static int ID_4099 = 4099;
   public static int ID_4103 = 4103;
   public static int ID_4104 = 4104;
   public static int ID_4105 = 4105;
   public static int ID_4106 = 4106;
   public static int ID_4107 = 4107;
   public static int ID_4108 = 4108;
   public static int ID_4109 = 4109;
   public static int ID_4110 = 4110;
   public static int ID_4501 = 4501;
   public static int ID_4502 = 4502;
   public static int ID_5001 = 5001;
   public static int ID_5002 = 5002;
   public static int ID_5003 = 5003;
   public static int ID_5004 = 5004;
   public static int ID_5005 = 5005;
   public static int ID_5006 = 5006;
   public static int ID_5007 = 5007;
   public static int ID_5008 = 5008;
   public static int ID_5009 = 5009;
   public static int ID_5010 = 5010;
   public static int ID_5011 = 5011;
   public static int ID_5012 = 5012;
   public static int ID_5015 = 5015;
   public static int ID_5016 = 5016;
   public static int ID_5017 = 5017;
   public static int ID_5018 = 5018;
   public static int ID_5019 = 5019;
   public static int ID_5020 = 5020;
   public static int ID_5021 = 5021;
   public static int ID_5022 = 5022;
   public static int ID_5023 = 5023;
   public static int ID_5024 = 5024;
   public static int ID_5025 = 5025;
   public static int ID_5026 = 5026;
   public static int ID_5027 = 5027;
   public static int ID_5028 = 5028;
   public static int ID_5029 = 5029;
   public static int ID_5030 = 5030;
   public static int ID_5031 = 5031;
   public static int ID_5032 = 5032;
   public static int ID_5033 = 5033;
   public static int ID_5034 = 5034;
   public static int ID_5035 = 5035;
   public static int ID_5036 = 5036;
   public static int ID_5037 = 5037;
   public static int ID_5038 = 5038;
   public static int ID_5040 = 5040;
   public static int ID_5041 = 5041;
   public static int ID_5042 = 5042;
   public static int ID_5043 = 5043;
   public static int ID_5044 = 5044;
   public static int ID_5045 = 5045;
   public static int ID_5046 = 5046;
   public static int ID_5047 = 5047;
   public static int ID_5053 = 5053;
   public static int ID_5054 = 5054;
   public static int ID_5055 = 5055;
   public static int ID_5056 = 5056;
   public static int ID_5057 = 5057;
   public static int ID_5058 = 5058;
   public static int ID_5059 = 5059;
   public static int ID_5060 = 5060;
   public static int ID_5061 = 5061;
   public static int ID_5062 = 5062;
   public static int ID_5063 = 5063;
   public static int ID_5064 = 5064;
   public static int ID_5067 = 5067;
   public static int ID_5068 = 5068;
   public static int ID_5069 = 5069;
   public static int ID_5070 = 5070;
   public static int ID_5071 = 5071;
   public static int ID_5072 = 5072;
   public static int ID_5073 = 5073;
   public static int ID_5074 = 5074;
   public static int ID_5075 = 5075;
   public static int ID_5079 = 5079;
   public static int ID_5080 = 5080;
   public static int ID_5081 = 5081;
   public static int ID_5082 = 5082;
   public static int ID_5083 = 5083;
   public static int ID_5084 = 5084;
   public static int ID_5085 = 5085;
   public static int ID_5086 = 5086;
   public static int ID_5501 = 5501;
   public static int ID_5502 = 5502;
   public static int ID_5503 = 5503;
   public static int ID_5504 = 5504;
   public static int ID_5505 = 5505;
   public static int ID_5506 = 5506;
   public static int ID_5507 = 5507;
   public static int ID_5508 = 5508;
   public static int ID_5509 = 5509;
   public static int ID_5510 = 5510;
   public static int ID_5511 = 5511;
   public static int ID_5512 = 5512;
   public static int ID_5513 = 5513;
   public static int ID_5514 = 5514;
   public static int ID_5515 = 5515;
   public static int ID_5516 = 5516;
   public static int ID_5517 = 5517;
   public static int ID_5518 = 5518;
   public static int ID_5519 = 5519;
   public static int ID_5520 = 5520;
   public static int ID_5521 = 5521;
   public static int ID_5522 = 5522;
   public static int ID_5523 = 5523;
   public static int ID_5524 = 5524;
   public static int ID_5525 = 5525;
   public static int ID_5526 = 5526;
   public static int ID_5527 = 5527;
   public static int ID_5528 = 5528;
   public static int ID_5529 = 5529;
   public static int ID_5530 = 5530;
   public static int ID_5531 = 5531;
   public static int ID_5532 = 5532;
   public static int ID_5533 = 5533;
   public static int ID_5534 = 5534;
   public static int ID_5535 = 5535;
   public static int ID_5536 = 5536;
   public static int ID_5537 = 5537;
   public static int ID_5538 = 5538;
   public static int ID_5539 = 5539;
   public static int ID_5540 = 5540;
   public static int ID_5541 = 5541;
   public static int ID_5542 = 5542;
   public static int ID_5544 = 5544;
   public static int ID_5545 = 5545;
   public static int ID_5546 = 5546;
   public static int ID_5547 = 5547;
   public static int ID_5548 = 5548;
   public static int ID_5549 = 5549;
   public static int ID_5550 = 5550;
   public static int ID_5551 = 5551;
   public static int ID_5552 = 5552;
   public static int ID_5553 = 5553;
   public static int ID_5554 = 5554;
   public static int ID_5556 = 5556;
   public static int ID_5557 = 5557;
   public static int ID_5558 = 5558;
   public static int ID_5559 = 5559;
   public static int ID_5562 = 5562;
   public static int ID_5563 = 5563;
   public static int ID_5564 = 5564;
   public static int ID_5565 = 5565;
   public static int ID_5566 = 5566;
   public static int ID_6001 = 6001;
   public static int ID_6002 = 6002;
   public static int ID_6003 = 6003;
   public static int ID_6004 = 6004;
   public static int ID_6005 = 6005;
   public static int ID_6006 = 6006;
   public static int ID_6007 = 6007;
   public static int ID_6009 = 6009;
   public static int ID_6010 = 6010;
   public static int ID_6011 = 6011;
   public static int ID_6012 = 6012;
   public static int ID_6014 = 6014;
   public static int ID_6015 = 6015;
   public static int ID_6016 = 6016;
   public static int ID_6017 = 6017;
   public static int ID_6018 = 6018;
   public static int ID_6019 = 6019;
   public static int ID_6020 = 6020;
   public static int ID_6021 = 6021;
   public static int ID_6022 = 6022;
   public static int ID_6023 = 6023;
   public static int ID_6024 = 6024;
   public static int ID_6025 = 6025;
   public static int ID_6026 = 6026;
   public static int ID_6027 = 6027;
   public static int ID_6028 = 6028;
   public static int ID_6029 = 6029;
   public static int ID_6030 = 6030;
   public static int ID_6033 = 6033;
   public static int ID_6034 = 6034;
   public static int ID_6035 = 6035;
   public static int ID_6037 = 6037;
   public static int ID_6038 = 6038;
   public static int ID_6039 = 6039;
   public static int ID_6040 = 6040;
   public static int ID_6041 = 6041;
   public static int ID_6042 = 6042;
   public static int ID_6043 = 6043;
   public static int ID_6044 = 6044;
   public static int ID_6046 = 6046;
   public static int ID_6047 = 6047;
   public static int ID_6048 = 6048;
   public static int ID_6049 = 6049;
   public static int ID_6050 = 6050;
   public static int ID_6051 = 6051;
   public static int ID_6052 = 6052;
   public static int ID_6053 = 6053;
   public static int ID_6054 = 6054;
   public static int ID_6055 = 6055;
   public static int ID_6056 = 6056;
   public static int ID_6057 = 6057;
   public static int ID_6058 = 6058;
   public static int ID_6059 = 6059;
   public static int ID_6060 = 6060;
   public static int ID_6061 = 6061;
   public static int ID_6062 = 6062;
   public static int ID_6063 = 6063;
   public static int ID_6064 = 6064;
   public static int ID_6065 = 6065;
   public static int ID_6068 = 6068;
   public static int ID_6069 = 6069;
   public static int ID_6070 = 6070;
   public static int ID_6071 = 6071;
   public static int ID_6072 = 6072;
   public static int ID_6073 = 6073;
   public static int ID_6074 = 6074;
   public static int ID_6076 = 6076;
   public static int ID_6077 = 6077;
   public static int ID_6078 = 6078;
   public static int ID_6079 = 6079;
   public static int ID_6501 = 6501;
   public static int ID_6502 = 6502;
   public static int ID_6503 = 6503;
   public static int ID_6504 = 6504;
   public static int ID_7001 = 7001;
   public static int ID_7002 = 7002;
   public static int ID_7003 = 7003;
   public static int ID_7004 = 7004;
   public static int ID_7005 = 7005;
   public static int ID_7006 = 7006;
   public static int ID_7007 = 7007;
   public static int ID_7008 = 7008;
   public static int ID_7009 = 7009;
   public static int ID_7010 = 7010;
   public static int ID_7011 = 7011;
   public static int ID_7501 = 7501;
   public static int ID_7502 = 7502;
   public static int ID_7503 = 7503;
   public static int ID_7504 = 7504;
   public static int ID_8001 = 8001;
   public static int ID_8002 = 8002;
   public static int ID_8003 = 8003;
   public static int ID_7505 = 7505;
   public static int ID_8501 = 8501;
   public static int ID_8502 = 8502;
   public static int ID_8503 = 8503;
   public static int ID_8504 = 8504;
   public static int ID_8505 = 8505;
   public static int ID_8506 = 8506;
   public static int ID_8507 = 8507;
   public static int ID_8508 = 8508;
   public static int ID_8509 = 8509;
   public static int ID_8510 = 8510;
   public static int ID_8511 = 8511;
   public static int ID_9001 = 9001;
   public static int ID_9002 = 9002;
   public static int ID_9003 = 9003;
   public static int ID_9004 = 9004;
   public static int ID_9005 = 9005;
   public static int ID_9006 = 9006;
   public static int ID_9007 = 9007;
   public static int ID_9501 = 9501;
   public static int ID_9502 = 9502;
   public static int ID_9503 = 9503;
   public static int ID_9504 = 9504;
   public static int ID_9505 = 9505;
   public static int ID_9507 = 9507;
   public static int ID_9508 = 9508;
   public static int ID_9509 = 9509;
   public static int ID_9510 = 9510;
   public static int ID_10001 = 10001;
   public static int ID_10002 = 10002;
   public static int ID_10003 = 10003;
   public static int ID_10004 = 10004;
   public static int ID_10005 = 10005;
   public static int ID_10006 = 10006;
   public static int ID_10007 = 10007;
   public static int ID_10008 = 10008;
   public static int ID_10009 = 10009;
   public static int ID_10010 = 10010;
   public static int ID_10501 = 10501;
   public static int ID_10503 = 10503;
   public static int ID_10504 = 10504;
   public static int ID_10505 = 10505;
   public static int ID_10506 = 10506;
   public static int ID_10507 = 10507;
   public static int ID_10508 = 10508;
   public static int ID_10509 = 10509;
   public static int ID_10510 = 10510;
   public static int ID_10511 = 10511;
   public static int ID_11001 = 11001;
   public static int ID_11002 = 11002;
   public static int ID_11003 = 11003;
   public static int ID_11004 = 11004;
   public static int ID_11005 = 11005;
   public static int ID_11006 = 11006;
   public static int ID_11008 = 11008;
   public static int ID_11009 = 11009;
   public static int ID_11010 = 11010;
   public static int ID_11011 = 11011;
   public static int ID_11013 = 11013;
   public static int ID_11014 = 11014;
   public static int ID_11015 = 11015;
   public static int ID_11016 = 11016;
   public static int ID_11017 = 11017;
   public static int ID_11018 = 11018;
   public static int ID_11019 = 11019;
   public static int ID_11020 = 11020;
   public static int ID_11504 = 11504;
   public static int ID_11505 = 11505;
   public static int ID_11507 = 11507;
   public static int ID_11508 = 11508;
   public static int ID_11509 = 11509;
   public static int ID_11510 = 11510;
   public static int ID_11511 = 11511;
   public static int ID_11512 = 11512;
   public static int ID_12002 = 12002;
   public static int ID_12003 = 12003;
   public static int ID_12004 = 12004;
   public static int ID_12005 = 12005;
   public static int ID_12006 = 12006;
   public static int ID_12007 = 12007;
   public static int ID_12008 = 12008;
   public static int ID_12009 = 12009;
   public static int ID_12010 = 12010;
   public static int ID_12011 = 12011;
   public static int ID_12012 = 12012;
   public static int ID_12013 = 12013;
   public static int ID_12014 = 12014;
   public static int ID_12015 = 12015;
   public static int ID_12016 = 12016;
   public static int ID_12017 = 12017;
   public static int ID_12018 = 12018;
   public static int ID_12019 = 12019;
   public static int ID_12020 = 12020;
   public static int ID_12021 = 12021;
   public static int ID_12022 = 12022;
   public static int ID_12501 = 12501;
   public static int ID_12502 = 12502;
   public static int ID_12503 = 12503;
   public static int ID_12504 = 12504;
   public static int ID_12505 = 12505;
   public static int ID_12506 = 12506;
   public static int ID_12507 = 12507;
   public static int ID_12508 = 12508;
   public static int ID_12509 = 12509;
   public static int ID_12510 = 12510;
   public static int ID_12512 = 12512;
   public static int ID_12513 = 12513;
   public static int ID_12514 = 12514;
   public static int ID_12515 = 12515;
   public static int ID_12516 = 12516;
   public static int ID_12517 = 12517;
   public static int ID_12518 = 12518;
   public static int ID_12519 = 12519;
   public static int ID_12520 = 12520;
   public static int ID_12521 = 12521;
   public static int ID_12522 = 12522;
   public static int ID_12523 = 12523;
   public static int ID_12524 = 12524;
   public static int ID_12525 = 12525;
   public static int ID_12526 = 12526;
   public static int ID_12527 = 12527;
   public static int ID_12528 = 12528;
   public static int ID_12529 = 12529;
   public static int ID_12530 = 12530;
   public static int ID_12531 = 12531;
   public static int ID_12532 = 12532;
   public static int ID_12533 = 12533;
   public static int ID_13002 = 13002;
   public static int ID_13004 = 13004;
   public static int ID_13005 = 13005;
   public static int ID_13006 = 13006;
   public static int ID_13007 = 13007;
   public static int ID_13008 = 13008;
   public static int ID_13009 = 13009;
   public static int ID_13010 = 13010;
   public static int ID_13011 = 13011;
   public static int ID_13012 = 13012;
   public static int ID_13013 = 13013;
   public static int ID_13014 = 13014;
   public static int ID_13015 = 13015;
   public static int ID_13501 = 13501;
   public static int ID_13502 = 13502;
   public static int ID_13503 = 13503;
   public static int ID_13504 = 13504;
   public static int ID_13505 = 13505;
   public static int ID_14001 = 14001;
   public static int ID_14002 = 14002;
   public static int ID_14003 = 14003;
   public static int ID_14004 = 14004;
   public static int ID_14005 = 14005;
   public static int ID_14006 = 14006;
   public static int ID_14501 = 14501;
   public static int ID_15001 = 15001;
   public static int ID_15002 = 15002;
   public static int ID_15003 = 15003;
   public static int ID_15004 = 15004;
   public static int ID_15005 = 15005;
   public static int ID_15006 = 15006;
   public static int ID_15007 = 15007;
   public static int ID_15008 = 15008;
   public static int ID_15009 = 15009;
   public static int ID_15010 = 15010;
   public static int ID_15011 = 15011;
   public static int ID_15012 = 15012;
   public static int ID_15501 = 15501;
   public static int ID_15502 = 15502;
   public static int ID_15503 = 15503;
   public static int ID_15504 = 15504;
   public static int ID_15505 = 15505;
   public static int ID_15506 = 15506;
   public static int ID_15507 = 15507;
   public static int ID_15508 = 15508;
   public static int ID_15509 = 15509;
   public static int ID_15510 = 15510;
   public static int ID_15511 = 15511;
   /**
    * These label and hint keys hold the same numbers as ID_501, ID_502, ID_503 and ID_1. Each is a
    * separate mutable field, so assigning one of them leaves its ID_ twin unchanged.
    */
   public static int MENU_LABEL_ID = 501;
   public static int POPUP_LEFT_LABEL_ID = 502;
   public static int POPUP_RIGHT_LABEL_ID = 503;
   public static int DEFAULT_TITLE_ID = 1;
   /**
    * HINT_EMPTY has the same value as ID_507, and HINT_TYPING has the same value as ID_513.
    */
   public static int HINT_EMPTY = 507;
   public static int HINT_TYPING = 513;
   /**
    * Holds the last row passed to select(), either a Contact or a PendingInvite. Actions 15, 16,
    * 17 and 97 cast it without checking its type, and isSystemGroupSelected and
    * getSelectedContacts read it.
    */
   private Object selected;
   /**
    * The group that group actions 22 and 23 work on. It is set by action 17 and read later by
    * onAlertAccepted mode 4 and onTextEntered mode 5. clearSelection sets it back to null.
    */
   private PendingInvite currentGroup;
   /**
    * Taken from display.getGroups() in init and handed to the contact list. onTextEntered inserts
    * new groups into it, so it must not be empty at that point.
    */
   private Vector groups;
   /**
    * Created in init; every list-related method dereferences it without a null check except
    * getScrollOffset and getContentHeight.
    */
   private ContactListView contactList;
   /**
    * The contact that contact actions 18, 19 and 20 work on. Action 16 sets it, onAlertAccepted
    * mode 2 removes it, and clearSelection sets it to null.
    */
   private Contact currentContact;

   public int getScrollOffset() {
      return this.contactList != null?this.contactList.getOffset():0;
   }

   public int getContentHeight() {
      // Reports the list's size as the content height, and returns 0 before init has created the
      // list.
      return this.contactList != null?this.contactList.getSize():0;
   }

   // Jumps to the first entry in the group around the selection whose label starts with the typed text.
   public synchronized void searchFor(String text) {
      // A null, empty or all-blank text does nothing, and so does a null selection. Every other
      // case finds a group and a start position, then hands the search to selectMatch with
      // position -1.
      if(text != null && !text.trim().equals("")) {
         Object item = this.contactList.getSelected();
         int index = this.contactList.getSelectedIndex();
         if(item != null && item instanceof Contact) {
            PendingInvite group = null;
            int groupIndex = -1;
            int distance = 0;

            // Walks upward from the selected contact to the nearest group header. For example, a
            // contact at index 7 under a header at index 4 stops after distance 3, which gives
            // groupIndex 7 - 3 = 4. If no header lies above, group stays null and selectMatch does
            // nothing.
            for(int pos = index; pos >= 0; --pos) {
               Object candidate = this.contactList.getItem(pos);
               if(candidate != null && candidate instanceof PendingInvite) {
                  groupIndex = index - distance;
                  group = (PendingInvite)candidate;
                  break;
               }

               ++distance;
            }

            this.selectMatch(text, -1, group, groupIndex);
            return;
         }

         // When a group header is selected and expanded, its own index becomes its stored
         // position. This changes group.position on the shared object. A collapsed header lets
         // getGroupAt(index, false) pick the group instead.
         if(item != null && item instanceof PendingInvite) {
            PendingInvite group = (PendingInvite)item;
            if(group.expanded) {
               group.position = index;
            } else {
               group = this.contactList.getGroupAt(index, false);
            }

            if(group != null) {
               this.selectMatch(text, -1, group, group.position);
               return;
            }
         } else {
            // A selected Context section passes its expanded flag to getGroupAt. The returned
            // group is dereferenced at once, so this path relies on getGroupAt finding one.
            if(item != null && item instanceof Context) {
               Context section = (Context)item;
               PendingInvite group = this.contactList.getGroupAt(index, section.expanded);
               this.selectMatch(text, -1, group, group.position);
               return;
            }

            // Any other kind of selected row falls back to getGroupAt(index, false), with the same
            // reliance on a non-null group.
            if(item != null) {
               PendingInvite group = this.contactList.getGroupAt(index, false);
               this.selectMatch(text, -1, group, group.position);
               return;
            }
         }
      }

   }

   public void onAlertAccepted(int kind) {
      // kind 3 takes the lower branches and every other kind takes the upper ones. Within each
      // side, the pendingDialog mode picks the effect. When no mode matches, the result is just
      // restoreDisplayable.
      if(kind != 3) {
         // Mode 8 is set by action 9 when no communities were found. Accepting alert 7 there shows
         // dialog 38 and starts a ProfileData run.
         if(kind == 7 && this.pendingDialog == 8) {
            display.showAlert(38, null, null, Account2.getTextById(ID_6046), this, null);
            new ProfileData(this).start();
         } else if(this.pendingDialog != 2) {
            // Mode 4, set by action 23, removes currentGroup. Each member is sent to updateRoster
            // with its group list minus that group, then the group leaves the display's list and
            // both the screen and the contacts are refreshed.
            if(this.pendingDialog == 4) {
               Vector members = this.currentGroup.getMembers();
               int size = members.size();
               String[] jids = new String[size];
               String[] aliases = new String[size];
               String[][] memberGroups = new String[size][];

               for(int idx = 0; idx < size; idx++) {
                  Contact contact = (Contact)members.elementAt(idx);
                  jids[idx] = contact.jid;
                  aliases[idx] = contact.getAlias();
                  // The kept copy has one slot fewer than contact.groups, so exactly one entry
                  // must equal the group's name. For example, {"Work","Home"} without "Work"
                  // becomes {"Home"}.
                  if(contact.groups.length >= 2) {
                     byte kept = 0;
                     memberGroups[idx] = new String[contact.groups.length - 1];

                     for(int groupIdx = 0; groupIdx < contact.groups.length; groupIdx++) {
                        if(!contact.groups[groupIdx].equals(this.currentGroup.name)) {
                           memberGroups[idx][kept] = contact.groups[groupIdx];
                           kept++;
                        }
                     }
                  } else {
                     // A contact with a single group has its groups set to null locally, and its
                     // memberGroups slot stays null in the roster update.
                     contact.groups = null;
                  }
               }

               // The roster update is sent before the group is dropped and the screen is rebuilt.
               // updateItems and refreshContacts then run without the group, and
               // restoreDisplayable closes the alert.
               display.getClient().updateRoster(jids, aliases, memberGroups);
               display.getGroups().removeElement(this.currentGroup);
               this.updateItems();
               display.refreshContacts();
               display.restoreDisplayable();
            } else {
               display.restoreDisplayable();
            }
         } else {
            // Mode 2, set by action 19, deletes currentContact locally first. It then sends a
            // roster change with 4 for that jid and rebuilds the list and the contacts view.
            display.removeContact(this.currentContact);
            display.getClient().sendRosterChange(this.currentContact.jid, null, 4, null);
            this.refreshList();
            display.refreshContacts();
         }
      } else if(this.pendingDialog == 1) {
         // With kind 3 and mode 1, which onTextEntered sets after rejecting a name, the new-group
         // name box opens again. The box uses the same parameters as action 54.
         display.showTextBox(null, this, Account2.getTextById(ID_551), null, 25, 0, false, null, null, false);
         display.restoreDisplayable();
      } else if(this.pendingDialog != 3) {
         display.restoreDisplayable();
      } else {
         // kind 3 with mode 3, set by actions 91, 94 and 106, only refreshes the contacts view and
         // does not call restoreDisplayable.
         display.refreshContacts();
      }

      // Every dialog answer clears the pending mode, so the next dialog is not read with a stale
      // pendingDialog.
      this.pendingDialog = -1;
   }

   public void onTextEntered(String name) {
      // Mode 5 comes from action 22. An empty or null name leaves the group as it was. Otherwise
      // the new name is set first so updateItems and refreshContacts show it, and then each
      // member's entry is rewritten.
      if(this.pendingDialog == 5) {
         if(name != null && name.length() > 0) {
            String oldName = this.currentGroup.name;
            this.currentGroup.name = name;
            display.getMainScreen().updateItems();
            display.refreshContacts();
            Vector members = this.currentGroup.getMembers();
            int size = members.size();
            String[] jids = new String[size];
            String[] aliases = new String[size];
            String[][] memberGroups = new String[size][];

            for(int idx = 0; idx < size; idx++) {
               Contact contact = (Contact)members.elementAt(idx);
               jids[idx] = contact.jid;
               aliases[idx] = contact.getAlias();

               // Only the first entry equal to the old name is replaced. memberGroups then holds
               // the contact's own array, not a copy, so updateRoster receives the edited lists.
               for(int groupIdx = 0; groupIdx < contact.groups.length; groupIdx++) {
                  if(contact.groups[groupIdx].equals(oldName)) {
                     contact.groups[groupIdx] = name;
                     break;
                  }
               }

               memberGroups[idx] = contact.groups;
            }

            display.getClient().updateRoster(jids, aliases, memberGroups);
         }
      } else if(name != null && name.length() > 0) {
         // Rejects the name used by the group that actions 6, 106 and buildMoreItems look up, and
         // any name already taken. Setting pendingDialog to 1 makes closing the alert reopen the
         // name box. These returns leave the text box open.
         if(name.equals(Account2.getTextById(ID_10004))) {
            // This branch handles any mode other than 5. A null or empty name skips straight to
            // hideTextBox without creating anything.
            this.pendingDialog = 1;
            display.showAlert(3, null, Account2.getTextById(ID_10005), this);
            return;
         }

         if(display.findGroup(name) != null) {
            this.pendingDialog = 1;
            display.showAlert(3, null, Account2.getTextById(ID_10006), this);
            return;
         }

         // A new group takes the account's current view mode and sort order before it is shown.
         PendingInvite group = new PendingInvite(name);
         group.setDisplayOptions(display.getAccount().viewMode, display.getAccount().sortOrder);
         // The new group goes just before the last element, so the group that was last stays last.
         // With 3 groups it lands at index 2. An empty vector would give index -1 here.
         this.groups.insertElementAt(group, this.groups.size() - 1);
         this.contactList.rebuild();
         // The new group is opened right after the list is rebuilt, so it already has its row when
         // openGroup runs.
         display.openGroup(1, group);
      }

      // Reached after a rename, after an empty name, and after a new group is created. Only the
      // two rejection returns above skip it.
      display.hideTextBox();
   }

   public void onOverlayShown(PopupWidget item) {
      // The menus built in this class give each entry an action number, and this switch runs the
      // chosen one. Cases that find nothing to do break out and take no action.
      switch(item.y) {
      case 1:
         // Action 1 opens a submenu titled by ID_508 with entries 53, 52, 54 and 9, all enabled.
         this.showMessage(new PopupWidget[]{new PopupWidget(53, Account2.getTextById(ID_4002), null, true, false), new PopupWidget(52, Account2.getTextById(ID_4001), null, true, false), new PopupWidget(54, Account2.getTextById(ID_4003), null, true, false), new PopupWidget(9, Account2.getTextById(ID_1082), null, true, false)}, item, Account2.getTextById(ID_508));
         return;
      case 3:
         this.showMessage(new PopupWidget[]{new PopupWidget(33, Account2.getTextById(ID_4062), null, true, true), new PopupWidget(34, Account2.getTextById(ID_4025), null, true, false), new PopupWidget(35, Account2.getTextById(ID_4061), null, true, true)}, item, Account2.getTextById(ID_504));
         return;
      case 4:
         // Action 4 shows alert 16 first and then calls the static updateEngine on the imported
         // class.
         display.showAlert(16, null, null, Account2.getTextById(ID_6006), this, null);
         Quabedor.updateEngine();
         return;
      case 5:
         display.showActiveChats();
         return;
      case 6: {
         // Actions 6, 106 and buildMoreItems all look up the group whose name is the ID_10004
         // text. When no such group exists, the action does nothing.
         PendingInvite group = display.findGroup(Account2.getTextById(ID_10004));
         if(group != null) {
            this.select(group);
            // The group becomes the selection, and then currentGroup and currentContact are
            // cleared, so later contact or group actions do not act on an older choice.
            this.clearSelection();
            boolean canSend = group.canSend();
            Conference conference = display.getConference();
            String chatLabel = Account2.getTextById(ID_4016);
            // The chat entry's label changes to ID_4017 when the conference already holds a group
            // of this name.
            if(conference != null && conference.findGroup(group.name) != null) {
               chatLabel = Account2.getTextById(ID_4017);
            }

            boolean canChat = group.canChat();
            boolean canShare = group.canShare();
            PopupWidget[] items = new PopupWidget[4];
            items[0] = new PopupWidget(12, chatLabel, null, canChat, false);
            items[1] = new PopupWidget(11, Account2.getTextById(ID_4010), null, canSend, false);
            items[2] = new PopupWidget(94, Account2.getTextById(ID_4012), null, canShare, false);
            // The fourth entry, action 14, is always built disabled.
            items[3] = new PopupWidget(14, Account2.getTextById(ID_4005), null, false, false);
            this.pushMenu(items, item);
            return;
         }
         break;
      }
      case 8: {
         Image onlineIcon = display.getIconLoader().loadIcon("nimbuzzonline");
         Image awayIcon = display.getIconLoader().loadIcon("away");
         Image busyIcon = display.getIconLoader().loadIcon("dnd");
         // The away and busy entries are drawn over the online icon with these offsets. For
         // example, a 16-pixel online icon and a 10-pixel away icon give offsetX 6.
         int offsetX = onlineIcon.getWidth() - awayIcon.getWidth();
         int offsetY = onlineIcon.getHeight() - awayIcon.getHeight();
         // The stored status is 0, 2 or 4 as set by action 84. The entry that matches the current
         // status is the one built disabled, so the user can only pick a different status.
         int status = display.getUser().status;
         PopupWidget[] items = new PopupWidget[3];
         items[0] = new PopupWidget(84, Account2.getTextById(ID_4080), onlineIcon, status != 0, false);
         items[1] = new PopupWidget(84, Account2.getTextById(ID_4081), onlineIcon, awayIcon, offsetX, offsetY, status != 2, false);
         items[2] = new PopupWidget(84, Account2.getTextById(ID_4082), onlineIcon, busyIcon, offsetX, offsetY, status != 4, false);
         this.showMessage(items, item, null);
         return;
      }
      case 9: {
         // The contacts-only account setting skips the community list. When there are no
         // communities, mode 8 is set so the confirming command in onAlertAccepted starts
         // ProfileData.
         if(display.getAccount().contactsOnly) {
            display.showContactScreen(12, null);
            return;
         }

         Community[] communities = display.getCommunities();
         if(communities != null && communities.length != 0) {
            display.showCommunities(8, communities);
            return;
         }

         this.pendingDialog = 8;
         display.showAlert(7, null, Account2.getTextById(ID_6065), this);
         return;
      }
      case 11:
         // Actions 11, 12 and 14 share one pattern: they set a ProfileData mode (3, 1 or 4) and
         // open the command bar.
         ProfileData.setMode(3);
         display.getCommandBar().open();
         return;
      case 12:
         ProfileData.setMode(1);
         display.getCommandBar().open();
         return;
      case 14:
         ProfileData.setMode(4);
         display.getCommandBar().open();
         return;
      case 15:
         // Assumes the selection is a Contact; the cast fails for a group.
         display.openUser(((Contact)this.selected).jid, 1);
         return;
      case 16: {
         // Saves the selected contact for actions 18 to 20. Entry 19 is disabled for a permanent
         // contact, and entry 20 is disabled for a contact in a fixed group.
         this.currentContact = (Contact)this.selected;
         PopupWidget[] items = new PopupWidget[3];
         items[0] = new PopupWidget(18, Account2.getTextById(ID_4019), null, true, false);
         items[1] = new PopupWidget(19, Account2.getTextById(ID_4020), null, !this.currentContact.isPermanent(), false);
         items[2] = new PopupWidget(20, Account2.getTextById(ID_4021), null, !this.currentContact.isFixedGroup(), false);
         this.pushMessage(items, item, null);
         return;
      }
      case 17:
         // Saves the selected group for actions 21 to 23. The fourth entry, action 24, is built
         // disabled.
         this.currentGroup = (PendingInvite)this.selected;
         this.pushMessage(new PopupWidget[]{new PopupWidget(21, Account2.getTextById(ID_4037), null, true, false), new PopupWidget(22, Account2.getTextById(ID_4039), null, true, false), new PopupWidget(23, Account2.getTextById(ID_4038), null, true, false), new PopupWidget(24, Account2.getTextById(ID_4040), null, false, false)}, item, null);
         return;
      case 18:
         display.showContactScreen(4, this.currentContact);
         return;
      case 19:
         // Mode 2 makes onAlertAccepted delete currentContact when the confirmation is accepted.
         this.pendingDialog = 2;
         display.showAlert(7, null, Account2.formatTextWithArg(ID_4032, this.currentContact.displayName), this);
         return;
      case 20:
         display.showContactScreen(5, this.currentContact);
         return;
      case 21:
         display.openGroup(1, this.currentGroup);
         return;
      case 22:
         // Mode 5 sends the text box answer to the rename branch of onTextEntered. The box starts
         // filled with the group's current name.
         this.pendingDialog = 5;
         display.showTextBox(null, this, Account2.getTextById(ID_549), this.currentGroup.name, 25, 0, false, null, null, false);
         return;
      case 23:
         // Mode 4 makes the confirming command in onAlertAccepted strip this group from its
         // members.
         this.pendingDialog = 4;
         display.showAlert(7, null, Account2.formatTextWithArg(ID_10003, this.currentGroup.name), this);
         return;
      case 28:
         // Actions 28 to 31 each open the room list with their own mode: 1, 5, 2 and 3.
         display.openRoomList(1);
         return;
      case 29:
         display.openRoomList(5);
         return;
      case 30:
         display.openRoomList(2);
         return;
      case 31:
         display.openRoomList(3);
         return;
      case 32:
         // Clears the stored rooms, then empties and collapses the room section. After that, the
         // contacts view is refreshed so the emptied section is drawn.
         Account2.clearRooms();
         display.getRoomSection().clear();
         display.getRoomSection().expanded = false;
         display.refreshContacts();
         return;
      case 33: {
         // Seven entries, or eight when the extended menu is on; entry 95 takes slot 2 then. For
         // example, with the extended menu, entry 42 ends up at index 7.
         int count = 7;
         if(display.extendedMenu) {
            count = 7 + 1;
         }

         PopupWidget[] items = new PopupWidget[count];
         items[0] = new PopupWidget(36, Account2.getTextById(ID_4022), null, true, false);
         items[1] = new PopupWidget(37, Account2.getTextById(ID_4047), null, true, false);
         int pos = 2;
         if(display.extendedMenu) {
            items[pos] = new PopupWidget(95, Account2.getTextById(ID_4097), null, true, false);
            pos++;
         }

         items[pos] = new PopupWidget(38, Account2.getTextById(ID_4041), null, true, true);
         pos++;
         items[pos] = new PopupWidget(39, Account2.getTextById(ID_4030), null, true, false);
         pos++;
         items[pos] = new PopupWidget(40, Account2.getTextById(ID_4024), null, true, true);
         pos++;
         items[pos] = new PopupWidget(41, Account2.getTextById(ID_5079), null, true, false);
         // The last entry's label joins two texts with a space between them.
         items[pos + 1] = new PopupWidget(42, new StringBuffer().append(Account2.getTextById(ID_4026)).append(" ").append(Account2.getTextById(ID_1)).toString(), null, true, false);
         this.showMessage(items, item, Account2.getTextById(ID_580));
         return;
      }
      case 34:
         display.showSettings(19);
         return;
      case 35: {
         PopupWidget[] items = new PopupWidget[5];
         items[0] = new PopupWidget(45, Account2.getTextById(ID_4023), null, true, false);
         items[1] = new PopupWidget(46, Account2.getTextById(ID_4031), null, true, false);
         items[2] = new PopupWidget(96, Account2.getTextById(ID_4099), null, true, false);
         items[3] = new PopupWidget(47, Account2.getTextById(ID_4006), null, true, false);
         items[4] = new PopupWidget(48, Account2.getTextById(ID_4058), null, true, false);
         this.pushMenu(items, item);
         return;
      }
      case 36:
         display.openScreen(1);
         return;
      case 37:
         display.openScreen(8);
         return;
      case 38:
         this.showMessage(new PopupWidget[]{new PopupWidget(43, Account2.getTextById(ID_4042), null, true, false), new PopupWidget(44, Account2.getTextById(ID_529), null, true, false)}, item, Account2.getTextById(ID_530));
         return;
      case 39:
         display.openConversation(1, null);
         return;
      case 40: {
         PopupWidget[] items = new PopupWidget[3];
         items[0] = new PopupWidget(49, Account2.getTextById(ID_5008), null, true, false);
         items[1] = new PopupWidget(50, Account2.getTextById(ID_5009), null, true, false);
         items[2] = new PopupWidget(51, Account2.getTextById(ID_5010), null, true, false);
         this.showMessage(items, item, Account2.getTextById(ID_524));
         return;
      }
      case 41:
         // The listener is registered before the request is sent, so it is in place when the reply
         // arrives. The waiting alert uses ID_6044.
         display.getClient().setDataListener(this);
         display.showAlert(1, null, Account2.getTextById(ID_6044), this);
         display.getClient().requestAccountInfo();
         return;
      case 42:
         display.openScreen(6);
         return;
      case 43:
         display.openScreen(7);
         return;
      case 44:
         display.openScreen(5);
         return;
      case 45:
         display.openTool(8);
         return;
      case 46:
         // Actions 46, 47 and 96 follow the same steps: show a waiting alert, register this screen
         // as data listener, then send the request.
         display.showAlert(1, null, null, Account2.getTextById(ID_6014), this, null);
         display.getClient().setDataListener(this);
         display.getClient().sendRequest("get", null, null, null);
         return;
      case 47:
         display.showAlert(1, null, null, Account2.getTextById(ID_6015), this, null);
         display.getClient().setDataListener(this);
         display.getClient().requestPrivacy();
         return;
      case 48:
         display.openUser(null, 6);
         return;
      case 49:
         display.openScreen(2);
         return;
      case 50:
         display.openScreen(3);
         break;
      case 51:
         display.openScreen(4);
         return;
      case 52:
         display.showContactScreen(2, null);
         return;
      case 53:
         display.showPicker(3, null, false, false);
         return;
      case 54:
         this.pendingDialog = 1;
         // Also reached from action 54 with no phone contacts: pendingDialog stays 1 and nothing
         // opens.
         if(display.getPhoneContacts().length > 0) {
            // The name box is opened only when phone contacts exist, with the main screen as its
            // listener. pendingDialog is set to 1 either way.
            display.showTextBox(null, display.getMainScreen(), Account2.getTextById(ID_551), null, 25, 0, false, null, null, false);
            return;
         }
         break;
      case 58:
         display.openInbox(8);
         return;
      case 59:
         display.openInbox(2);
         return;
      case 60:
         display.showActiveChats();
         return;
      case 61: {
         // Adds the unread message count in parentheses only when it is above zero. For example, 3
         // unread messages gives the label followed by " (3)".
         int unread = Account2.countUnread(1);
         String label = Account2.getTextById(ID_4027);
         if(unread > 0) {
            label = new StringBuffer().append(label).append(" (").append(unread).append(")").toString();
         }

         this.showMessage(new PopupWidget[]{new PopupWidget(58, label, null, true, false), new PopupWidget(59, Account2.getTextById(ID_4028), null, true, false)}, item, null);
         return;
      }
      case 62:
         display.openInbox(4);
         return;
      case 63:
         display.openInbox(3);
         return;
      case 64:
         display.openInbox(5);
         return;
      case 65:
         display.openInbox(1);
         return;
      case 76:
         // When a system group is selected, the contact picker 17 opens instead of the file
         // browser. Either way, the recipients are cleared first.
         if(!this.isSystemGroupSelected()) {
            display.setRecipients(null);
            display.showFileBrowser();
            return;
         }

         display.setRecipients(null);
         display.showContactScreen(17, null);
         return;
      case 78:
         // With at most one unread file notice, that notice opens directly through
         // showNextRequest. More than one opens the list view 6.
         if(Account2.countUnread(6) <= 1) {
            this.showNextRequest();
            return;
         }

         display.openNotifications(6, true);
         return;
      case 82:
         display.openNotifications(6, true);
         return;
      case 83: {
         Object selection = this.contactList.getSelected();
         // Toggles the selected section, collapsing it when expanded and expanding it otherwise.
         // Any other selection does nothing.
         if(selection instanceof Context) {
            if(!((Context)selection).expanded) {
               this.contactList.expandSection();
               return;
            }

            this.contactList.collapseSection();
            return;
         }
         break;
      }
      case 84:
         // item.layout picks the entry from action 8, and the status stored locally matches the
         // value passed to sendPresence. Any other index leaves the status unchanged but still
         // refreshes the icon.
         switch(item.layout) {
         case 0:
            display.getClient().sendPresence(2, null, "10", 0, display.getUser().getStatusMessage());
            display.getUser().status = 0;
            break;
         case 1:
            display.getClient().sendPresence(2, null, "7", 2, display.getUser().getStatusMessage());
            display.getUser().status = 2;
            break;
         case 2:
            display.getClient().sendPresence(2, null, "1", 4, display.getUser().getStatusMessage());
            display.getUser().status = 4;
            break;
         default:
            break;
         }

         // The title icon is refreshed even when item.layout matched no case.
         this.updateStatusIcon();
         return;
      case 87: {
         // A system group opens contact screen 18. Any other selection opens composer 30 with the
         // selected contacts as recipients.
         if(this.isSystemGroupSelected()) {
            display.showContactScreen(18, null);
            return;
         }

         Contact[] recipients = this.getSelectedContacts();
         display.showComposer(30, null, false, recipients, null, 0L);
         return;
      }
      case 89:
         display.openInbox(7);
         return;
      case 91:
         // Actions 91, 94 and 106 set mode 3, so a later kind-3 acceptance only refreshes the
         // contacts view, and they open the command bar in ProfileData mode 2.
         this.pendingDialog = 3;
         ProfileData.setMode(2);
         display.getCommandBar().open();
         return;
      case 92:
         if(!this.isSystemGroupSelected()) {
            // The call is prepared for the selected contacts before canCall(false) decides whether
            // it starts. If canCall fails, nothing more happens here.
            Contact[] recipients = this.getSelectedContacts();
            display.prepareCall(recipients);
            if(display.canCall(false)) {
               display.startCall(recipients);
               return;
            }
            break;
         }

         // For a system group, the call picker 19 opens only when canCall(true) passes.
         if(display.canCall(true)) {
            display.showContactScreen(19, null);
            return;
         }
         break;
      case 93:
         this.showMessage(this.buildNotificationItems(true), item, null);
         return;
      case 94:
         this.pendingDialog = 3;
         ProfileData.setMode(2);
         display.getCommandBar().open();
         return;
      case 95:
         display.openScreen(10);
         return;
      case 96:
         display.showAlert(1, null, null, Account2.getTextById(ID_6070), this, null);
         display.getClient().setDataListener(this);
         display.getClient().requestMediaList();
         return;
      case 97: {
         // Mode 6 marks a profile request as pending, and onResponse needs a mode other than -1 to
         // accept the reply. The request id is the contact's jid joined directly to its resource.
         this.pendingDialog = 6;
         Contact contact = (Contact)this.selected;
         display.getClient().setDataListener(this);
         display.showAlert(1, null, Account2.formatTextWithArg(ID_6079, contact.displayName), this);
         display.pendingJid = new StringBuffer().append(contact.jid).append(contact.getResource()).toString();
         display.getClient().requestProfile(display.pendingJid);
         return;
      }
      case 100:
         // Action 100 opens the list from buildMoreItems, titled by ID_505.
         this.showMessage(this.buildMoreItems(), item, Account2.getTextById(ID_505));
         return;
      case 101:
         display.openInbox(8);
         return;
      case 102:
         display.openNotifications(2, true);
         return;
      case 104:
         display.setRecipients(null);
         display.showContactScreen(17, null);
         return;
      case 105:
         display.showContactScreen(18, null);
         return;
      case 106: {
         PendingInvite group = display.findGroup(Account2.getTextById(ID_10004));
         if(group != null) {
            this.select(group);
            this.clearSelection();
            this.pendingDialog = 3;
            ProfileData.setMode(2);
            display.getCommandBar().open();
            return;
         }
         break;
      }
      case 107:
         // Action 107, from buildMoreItems, opens the call picker only when canCall(true) passes.
         if(display.canCall(true)) {
            display.showContactScreen(19, null);
            return;
         }
         break;
      default:
         break;
      }
   }

   public void showGroupMenu(PendingInvite group, boolean editable) {
      boolean canSend = group.canSend();
      Conference conference = display.getConference();
      String chatLabel = Account2.getTextById(ID_4016);
      // The array holds the three entries 76, 87 and 92 on top of the base count. With a section
      // title it has 11 slots: header, separator, seven actions, separator and 17. Without a title
      // it has 9, and every slot is filled.
      int extraCount = 3;
      if(conference != null && conference.findGroup(group.name) != null) {
         chatLabel = Account2.getTextById(ID_4017);
      }

      boolean canChat = group.canChat();
      boolean canShare = group.canShare();
      // Entries 76, 87 and 92 are enabled only while the group has online members.
      boolean online = group.hasOnlineMembers();
      String sectionTitle = this.getSectionTitle(group);
      int pos = 0;
      PopupWidget[] items;
      if(sectionTitle != null) {
         items = new PopupWidget[8 + extraCount];
         items[0] = new PopupWidget(83, sectionTitle, null, true, false);
         items[1] = new PopupWidget(false);
         pos = 2;
      } else {
         items = new PopupWidget[6 + extraCount];
      }

      items[pos] = new PopupWidget(12, chatLabel, null, canChat, false);
      pos++;
      items[pos] = new PopupWidget(11, Account2.getTextById(ID_4010), null, canSend, false);
      pos++;
      items[pos] = new PopupWidget(94, Account2.getTextById(ID_4012), null, canShare, false);
      pos++;
      items[pos] = new PopupWidget(76, Account2.getTextById(ID_4008), null, online, false);
      pos++;

      items[pos] = new PopupWidget(87, Account2.getTextById(ID_4090), null, online, false);
      pos++;

      items[pos] = new PopupWidget(92, Account2.getTextById(ID_4095), null, online, false);
      pos++;

      items[pos] = new PopupWidget(14, Account2.getTextById(ID_4005), null, false, false);
      pos++;
      items[pos] = new PopupWidget(false);
      pos++;
      // Entry 17 is enabled only when editable is false, and that same value goes in as the last
      // argument.
      items[pos] = new PopupWidget(17, Account2.getTextById(ID_4036), null, !editable, !editable);
      this.addOverlay(PopupWidget.createListPopup(items, this, this, group.name));
   }

   public void showContactMenu(Contact contact) {
      boolean canSend = contact.canSend();
      boolean inConference = false;
      boolean canViewProfile = contact.canViewProfile();
      String chatLabel = Account2.getTextById(ID_4014);
      Conference conference = display.getConference();
      if(conference != null) {
         inConference = conference.contains(contact);
         if(inConference) {
            chatLabel = Account2.getTextById(ID_4015);
         }
      }

      boolean canChat = contact.canChat(inConference);
      // Sizing starts from 7 and adds 1 each for a phone number, call support and the extended
      // menu. The array is then one larger. With none of them it has 8 slots: four fixed entries,
      // 76, 14, separator and 16.
      int count = 7;
      boolean canShare = contact.canShare();
      boolean canCall = contact.canCall();
      boolean hasPhone = contact.hasPhoneNumber();
      boolean online = contact.isOnline();
      if(hasPhone) {
         count = 7 + 1;
      }

      boolean callSupported = false;
      if(display.supportsCalls()) {
         count++;
         callSupported = true;
      }

      boolean extended = display.extendedMenu;
      if(extended) {
         count++;
      }

      PopupWidget[] items = new PopupWidget[count + 1];
      items[0] = new PopupWidget(12, chatLabel, null, canChat, false);
      items[1] = new PopupWidget(11, Account2.getTextById(ID_4007), null, canSend, false);
      items[2] = new PopupWidget(97, Account2.getTextById(ID_4110), null, canViewProfile, false);
      items[3] = new PopupWidget(91, Account2.getTextById(ID_4094), null, canShare, false);
      int pos = 4;
      if(callSupported) {
         // The call entry appears only when the display supports calls, and its enabled flag is
         // canShare.
         items[pos] = new PopupWidget(92, Account2.getTextById(ID_4095), null, canShare, false);
         pos++;
      }

      items[pos] = new PopupWidget(76, Account2.getTextById(ID_4008), null, online, false);
      pos++;

      if(extended) {
         items[pos] = new PopupWidget(87, Account2.getTextById(ID_4090), null, online, false);
         pos++;
      }

      // Entry 14 is enabled by contact.canCall(), and entry 15 is added only for contacts with a
      // phone number.
      items[pos] = new PopupWidget(14, Account2.getTextById(ID_4004), null, canCall, false);
      pos++;
      if(hasPhone) {
         items[pos] = new PopupWidget(15, Account2.getTextById(ID_4063), null, true, false);
         pos++;
      }

      items[pos] = new PopupWidget(false);
      items[pos + 1] = new PopupWidget(16, Account2.getTextById(ID_4036), null, true, true);
      this.addOverlay(PopupWidget.createListPopup(items, this, this, contact.displayName));
   }

   private PopupWidget[] buildMoreItems() {
      boolean extended = false;
      // Sizes the array exactly. There are five fixed slots, one for the extended entry, one more
      // in size, and one for calls. For example, with calls and no extended menu the size is 7:
      // slots 0 to 4, entry 107 at 5 and entry 104 at 6.
      int count = 5;
      if(display.extendedMenu) {
         extended = true;
         count = 5 + 1;
      }

      boolean callSupported = false;
      int size = count + 1;
      if(display.supportsCalls()) {
         size++;
         callSupported = true;
      }

      boolean canShare = false;
      PendingInvite group = display.findGroup(Account2.getTextById(ID_10004));
      if(group != null) {
         // When the looked-up group is missing, both canShare and online stay false, so entries
         // 106, 107, 104 and 105 are disabled.
         canShare = group.canShare();
      }

      boolean online = false;
      if(group != null) {
         online = group.hasOnlineMembers();
      }

      String suffix = "";
      int unread = Notifications.getUnreadCount();
      if(unread > 0) {
         // The suffix is " (n)" only when Notifications reports unread items. For example, 2 gives
         // " (2)" after the ID_4027 label.
         suffix = new StringBuffer().append("").append(" (").append(unread).append(")").toString();
      }

      PopupWidget[] items = new PopupWidget[size];
      items[0] = new PopupWidget(101, new StringBuffer().append(Account2.getTextById(ID_4027)).append(suffix).toString(), null, true, false);
      items[1] = new PopupWidget(false);
      items[2] = new PopupWidget(102, Account2.getTextById(ID_4028), null, true, false);
      items[3] = new PopupWidget(false);
      items[4] = new PopupWidget(106, Account2.getTextById(ID_4094), null, canShare, false);
      int pos = 5;
      if(callSupported) {
         items[pos] = new PopupWidget(107, Account2.getTextById(ID_4095), null, online, false);
         pos++;
      }

      items[pos] = new PopupWidget(104, Account2.getTextById(ID_4008), null, online, false);
      pos++;

      if(extended) {
         items[pos] = new PopupWidget(105, Account2.getTextById(ID_4090), null, online, false);
      }

      return items;
   }

   /**
    * While busy, only pendingClose is set so the menu can be rebuilt later. Otherwise eight entries
    * are built, or ten with an active conference, which adds action 5 and a separator at the top.
    */
   public void updateMenu() {
      // Builds the menu only when the screen is not busy.
      if(!this.running) {
         Conference conference = display.getConference();
         int pos = 0;
         PopupWidget[] items;
         // The conference entries are added only when the participant list exists and is
         // non-empty.
         if(conference != null && conference.getParticipants() != null && conference.getParticipants().size() > 0) {
            items = new PopupWidget[10];
            items[0] = new PopupWidget(5, Account2.getTextById(ID_1038));
            items[1] = new PopupWidget(false);
            pos = 2;
         } else {
            items = new PopupWidget[8];
         }

         String suffix = "";
         if(Notifications.getUnreadCount() > 0) {
            // Reads the unread count twice, once for the test and once for the text.
            suffix = new StringBuffer().append("").append(" (").append(Notifications.getUnreadCount()).append(")").toString();
         }

         items[pos] = new PopupWidget(100, new StringBuffer().append(Account2.getTextById(ID_4048)).append(suffix).toString(), null, true, true);
         pos++;
         items[pos] = new PopupWidget(6, Account2.getTextById(ID_1005), false, true);
         pos++;
         items[pos] = new PopupWidget(8, Account2.getTextById(ID_4079), false, true);
         pos++;
         items[pos] = new PopupWidget(false);
         pos++;
         items[pos] = new PopupWidget(1, Account2.getTextById(ID_1062), false, true);
         pos++;
         items[pos] = new PopupWidget(3, Account2.getTextById(ID_1023), false, true);
         pos++;
         items[pos] = new PopupWidget(false);
         // The final entry, action 4, uses false for its last flag, while the other entries here
         // use true.
         items[pos + 1] = new PopupWidget(4, Account2.getTextById(ID_1020), false, false);
         this.setMenuItems(items);
         this.setLeftLabel(null);
         return;
      }

      this.pendingClose = true;
   }

   public void showRoomSectionMenu() {
      // The header and separator rows appear only when getSectionTitle returns a title, which
      // needs a section with entries. That makes 9 slots instead of 7.
      String title = this.getSectionTitle(display.getRoomSection());
      int pos = 0;
      PopupWidget[] items;
      if(title != null) {
         items = new PopupWidget[9];
         items[0] = new PopupWidget(83, title, null, true, false);
         items[1] = new PopupWidget(false);
         pos = 2;
      } else {
         items = new PopupWidget[7];
      }

      items[pos] = new PopupWidget(28, Account2.getTextById(ID_4056), null, true, false);
      pos++;
      items[pos] = new PopupWidget(29, Account2.getTextById(ID_4052), null, true, false);
      pos++;
      items[pos] = new PopupWidget(false);
      pos++;
      items[pos] = new PopupWidget(30, Account2.getTextById(ID_4053), null, true, false);
      pos++;
      items[pos] = new PopupWidget(31, Account2.getTextById(ID_4054), null, true, false);
      pos++;
      items[pos] = new PopupWidget(false);
      pos++;
      // The clear-rooms entry, action 32, is enabled only while the room section holds entries.
      items[pos] = new PopupWidget(32, Account2.getTextById(ID_4055), null, display.getRoomSection().getCount() != 0, false);
      this.addOverlay(PopupWidget.createListPopup(items, this, this, Account2.getTextById(ID_509)));
   }

   // With showAll, every category is listed even when it has no unread entries.
   private PopupWidget[] buildNotificationItems(boolean showAll) {
      int count = 0;
      int unreadMessages = 0;
      // Under showAll, the unread message count stays 0. The messages entry is still shown, just
      // without a count suffix.
      if(!showAll) {
         unreadMessages = Account2.countUnread(1);
      }

      boolean showPending = false;
      int unreadRequests = Account2.countUnread(3);
      int unreadAlerts = Account2.countUnread(4);
      int pending = Notifications.getPendingCount();
      int unreadFiles = Account2.countUnread(6);
      int unreadVoicemail = Account2.countUnread(7);
      boolean showAlerts = false;
      boolean showMessages = false;
      boolean showFiles = false;
      // The same entries route differently by mode: messages use 61 under showAll and 65
      // otherwise, and the files entry uses 82 or 78.
      int messagesAction = 61;
      boolean showRequests = false;
      boolean showActiveChats = false;
      boolean showVoicemail = false;
      if(!showAll) {
         messagesAction = 65;
      }

      String messagesLabel = Account2.getTextById(ID_4048);
      if(unreadMessages > 0) {
         // Messages are tested first, so count is still 0 here and setting it to 1 equals an
         // increment.
         count = 1;
         showMessages = true;
         messagesLabel = new StringBuffer().append(messagesLabel).append(" (").append(unreadMessages).append(")").toString();
      } else if(showAll) {
         count++;
         showMessages = true;
      }

      String voicemailLabel = Account2.getTextById(ID_4092);
      if(unreadVoicemail > 0) {
         voicemailLabel = new StringBuffer().append(voicemailLabel).append(" (").append(unreadVoicemail).append(")").toString();
         showVoicemail = true;
         count++;
      } else if(showAll) {
         count++;
         showVoicemail = true;
      }

      String requestsLabel = Account2.getTextById(ID_4029);
      if(unreadRequests > 0) {
         count++;
         requestsLabel = new StringBuffer().append(requestsLabel).append(" (").append(unreadRequests).append(")").toString();
         showRequests = true;
      } else if(showAll) {
         showRequests = true;
         count++;
      }

      String alertsLabel = Account2.getTextById(ID_4049);
      if(unreadAlerts > 0) {
         count++;
         alertsLabel = new StringBuffer().append(alertsLabel).append(" (").append(unreadAlerts).append(")").toString();
         showAlerts = true;
      } else if(showAll) {
         count++;
         showAlerts = true;
      }

      String pendingLabel = Account2.getTextById(ID_4098);
      // The pending entry appears only when its count is above zero, even with showAll.
      if(pending > 0) {
         count++;
         pendingLabel = new StringBuffer().append(pendingLabel).append(" (").append(pending).append(")").toString();
         showPending = true;
      }

      // The active-chats entry depends only on display.hasActiveChats(), not on showAll.
      if(display.hasActiveChats()) {
         showActiveChats = true;
         count++;
      }

      int filesAction = 82;
      if(!showAll) {
         filesAction = 78;
      }

      String filesLabel = Account2.getTextById(ID_4074);
      if(unreadFiles > 0) {
         filesLabel = new StringBuffer().append(filesLabel).append(" (").append(unreadFiles).append(")").toString();
      }

      // Files are listed under showAll or when unread files exist, and the label's suffix appears
      // only in the second case.
      if(showAll || unreadFiles > 0) {
         count++;
         showFiles = true;
      }

      int pos = 0;
      // count equals the number of show flags set, so every slot is filled. For example, with
      // showAll false, 2 unread messages, 1 unread file and nothing else, the result is [65 "…
      // (2)", 78 "… (1)"].
      PopupWidget[] items = new PopupWidget[count];
      // Entries are placed in this fixed order: active chats, messages, then voicemail, alerts,
      // files and requests, then pending.
      if(showActiveChats) {
         pos = 1;
         items[0] = new PopupWidget(60, Account2.getTextById(ID_4064), null, true, false);
      }

      if(showMessages) {
         // The messages entry takes showAll as its last flag.
         items[pos] = new PopupWidget(messagesAction, messagesLabel, null, true, showAll);
         pos++;
      }

      if(showVoicemail) {
         items[pos] = new PopupWidget(89, voicemailLabel, null, true, false);
         pos++;
      }

      if(showAlerts) {
         items[pos] = new PopupWidget(62, alertsLabel, null, true, false);
         pos++;
      }

      if(showFiles) {
         items[pos] = new PopupWidget(filesAction, filesLabel, null, true, false);
         pos++;
      }

      if(showRequests) {
         items[pos] = new PopupWidget(63, requestsLabel, null, true, false);
         pos++;
      }

      if(showPending) {
         items[pos] = new PopupWidget(64, pendingLabel, null, true, false);
      }

      return items;
   }

   // Numbers the group's members from the given position onwards, wrapping around, and returns the index of the first label starting with the text.
   private int pickMatch(String text, PendingInvite group, int start, int position) {
      // Works on the group's visible members only. Every caller in this class passes position -1,
      // so offset stays 0 and the rotation below does nothing.
      Vector members = group.getVisibleMembers();
      int size = members.size();
      int offset = 0;
      String[] labels = new String[size];
      if(position != -1) {
         // With a real position, the list starts at member position - start and then wraps to the
         // first members. For example, start 4, position 6 and five members gives the order 2, 3,
         // 4, 0, 1.
         offset = position - start;
      }

      int idx = offset;
      int out = 0;
      while(idx < size) {
         Contact contact = (Contact)members.elementAt(idx);
         // Each label is the member's number counted from start, a space, and the display name.
         // For example, start 4 and member 0 named Ann gives "5 Ann", so typed digits can match as
         // well as names.
         labels[out] = new StringBuffer().append(start + idx + 1).append(" ").append(contact.displayName).toString();
         idx++;
         out++;
      }

      for(int head = 0; head < offset; head++) {
         Contact contact = (Contact)members.elementAt(head);
         labels[out] = new StringBuffer().append(start + head + 1).append(" ").append(contact.displayName).toString();
         out++;
      }

      // Account2.findPrefix supplies the result, and selectMatch treats -1 as no match.
      return Account2.findPrefix(labels, text);
   }

   public void openNotification(boolean showAll) {
      int lastType = -1;
      int types = 0;
      int total = 0;

      // total adds every count. types counts the categories above zero, and lastType keeps the
      // highest such index. With all counts 0, lastType stays -1 and nothing opens.
      for(int type = 0; type < Notifications.counts.length; type++) {
         total += Notifications.counts[type];
         if(Notifications.counts[type] > 0) {
            types++;
            lastType = type;
         }
      }

      // More than one item across several categories opens inbox 8 under showAll. Otherwise it
      // shows a notification popup in this.dialog with modalOpen set, which makes paintOverlay
      // hide the icon.
      if(total > 1) {
         if(types != 1) {
            if(showAll) {
               display.openInbox(8);
               return;
            }

            // This screen registers as the response listener before the popup opens.
            display.getClient().setResponseListener(this);
            this.dialog = null;

            PopupWidget[] items = this.buildNotificationItems(false);
            this.dialog = new PopupLayout(items, -1, this, this, false, -1, 3);
            this.modalOpen = true;
            display.repaintCanvas();
            return;
         }

         // Several items in a single category open that category's list. For example, counts of 2
         // in category 0 only open view 1.
         switch(lastType) {
         case 0:
            display.openNotifications(1, true);
            return;
         case 1:
            display.openNotifications(3, true);
            return;
         case 2:
            display.openNotifications(4, true);
            return;
         case 3:
            display.openNotifications(5, true);
            return;
         case 4:
            display.showActiveChats();
            return;
         case 5:
            display.openNotifications(6, true);
            return;
         case 6:
            display.openNotifications(7, true);
            return;
         default:
            break;
         }
      } else {
         // With at most one item, that item opens directly. Category 0 maps to message type 1, 1
         // to type 3, 2 to type 4, 3 to the chat contacts, 4 to active chats, 5 to file notices,
         // and 6 to type 7.
         switch(lastType) {
         case 0: {
            Account2 message = this.findUnread(1);
            if(message != null) {
               this.showMessageItem(1, message);
               return;
            }
            break;
         }
         case 1: {
            // The request is marked read and the screen reactivated before the request dialog
            // opens. The acknowledgement goes out last, using the message's requestId.
            Account2 message = this.findUnread(3);
            if(message != null) {
               Contact sender = display.findContact(message.sender);
               String text = Account2.getText(3, message.id);
               Account2.markRead(3, message.id, true);
               this.activate();
               display.showRequest(message.type, sender, text, display);
               display.getClient().acknowledge(message.requestId);
               return;
            }
            break;
         }
         case 2: {
            Account2 message = this.findUnread(4);
            if(message != null) {
               this.showMessageItem(4, message);
               return;
            }
            break;
         }
         case 3: {
            Vector contacts = Notifications.getContacts();
            if(contacts != null && contacts.size() > 0) {
               // Opens a chat with the first contact and hands the whole contact array over as
               // recipients.
               Contact first = (Contact)contacts.elementAt(0);
               display.setRecipients(Notifications.getContactArray());
               display.openChat(1, first, true);
               return;
            }
            break;
         }
         case 4:
            display.showActiveChats();
            return;
         case 5:
            this.showNextRequest();
            return;
         case 6: {
            Account2 message = this.findUnread(7);
            if(message != null) {
               // The stored voicemail is marked read, and a copy made by Account2.copy is opened,
               // not the stored entry itself.
               Account2.markRead(7, message.id, true);
               Account2 copy = Account2.copy(message);
               display.openMessage(15, copy);
            }
            break;
         }
         default:
            break;
         }
      }
   }

   public void onResponse(XmlElement packet, int type) {
      if(packet instanceof Stanza) {
         Stanza response = (Stanza)packet;
         // type 4 selects the error branch. Any other type goes through the result tests in order,
         // and the first match handles the reply. A stanza that matches none of them is ignored.
         if(type != 4) {
            if(Account2.isVoicemailIq(response)) {
               String value = Account2.getNumber(response);
               ProfileData profile = display.getOwnProfile();
               // hasData is true only for a non-empty number. An empty one shows alert 43 with the
               // display as listener, while a real one opens settings 2.
               profile.hasData = value != null && value.length() > 0;
               display.getOwnProfile().userName = value;
               if(!display.getOwnProfile().hasData) {
                  display.showAlert(43, null, null, Account2.getTextById(ID_5012), display, null);
                  return;
               }

               display.restoreDisplayable();
               display.showSettings(2);
               return;
            }

            if(Account2.isUploadResult(response)) {
               String url = Account2.getUploadUrl(response);
               // An upload result with no URL shows the ID_4034 alert instead of the upload
               // screen.
               if(url == null) {
                  display.showAlert(3, null, null, Account2.getTextById(ID_4034), this, null);
                  return;
               }

               display.showUpload(response, url);
               return;
            }

            if(Account2.isPrivacyResult(response)) {
               // The allowbuzz attribute is stored on the own profile before settings 1 opens.
               display.getOwnProfile().allowBuzz = Account2.getAttribute(response, "allowbuzz");
               display.showSettings(1);
               display.restoreDisplayable();
               return;
            }

            if(Account2.isMediaList(response)) {
               Vector items = Account2.getItems(response);
               if(items != null && items.size() > 0) {
                  // A "voicemessage" media type opens composer 21 and any other type opens
                  // composer 20. An empty or missing list shows an error naming the type through
                  // getTypeLabel.
                  if(!display.mediaType.equals("voicemessage")) {
                     display.showComposer(20, items, false, null, null, 0L);
                  } else {
                     display.showComposer(21, items, false, null, null, 0L);
                  }

                  display.restoreDisplayable();
                  return;
               }

               String typeLabel = Account2.getTypeLabel(display.mediaType);
               display.showError(Account2.formatTextWithArg(ID_6057, typeLabel), false, false);
               return;
            }

            if(Account2.isTextResult(response)) {
               String body = Account2.getBody(response);
               // A missing body is shown as an empty text.
               if(body == null) {
                  body = "";
               }

               display.showText(21, body);
               display.restoreDisplayable();
               return;
            }

            // A profile reply is shown only while a request from action 97 is pending and its id
            // equals pendingJid. onAlertCancelled clears both, so a late reply is dropped.
            if(Account2.isProfileResult(response) && this.pendingDialog != -1 && response.getId().equals(display.pendingJid)) {
               display.showProfile(response);
               display.restoreDisplayable();
               return;
            }
         } else {
            String error = Account2.getErrorText(response);
            // For an upload reply, the alert is shown, and any text from getErrorText is still
            // passed to showError below.
            if(!Account2.isUploadResult(response)) {
               // A media-list error with no text falls back to ID_9501. A profile error always
               // gets the ID_9509 text, with its detail or an empty string.
               if(error == null && Account2.isMediaList(response)) {
                  error = Account2.getTextById(ID_9501);
               } else if(Account2.isProfileResult(response)) {
                  String detail = Account2.getErrorDetail(response);
                  if(detail == null) {
                     detail = "";
                  }

                  error = Account2.formatTextWithArg(ID_9509, detail);
               }
            } else {
               display.showAlert(3, null, null, Account2.getTextById(ID_4034), this, null);
            }

            if(error != null) {
               display.showError(error, true, false);
            }
         }
      }

   }

   // Draws the icon of the pending notification in the bottom bar.
   public void paintOverlay(Graphics graphics) {
      // The icon is drawn only when no popup, dialog or open search box covers the bar and the screen
      // is not busy.
      if(Notifications.currentType != -1 && !this.modalOpen && !this.running && (this.messageStack == null || this.messageStack.empty()) && display.getActivePopup() == null && (this.overlay == null || !this.overlay.isTyping())) {
         // The message icon is loaded even for other notification types, because its height sets
         // the position of every icon. If it fails to load, the height is 0.
         if(messageIcon == null) {
            messageIcon = display.getIconLoader().loadIcon("notificationmessage");
         }

         int iconHeight = messageIcon != null?messageIcon.getHeight():0;
         // For example, width 240 and a 16-pixel icon give x = 240 - 5 - 1 - 16 - 1 = 217. Height
         // 320 and barHeight 24 give y = 296 + (24 - 16) / 2 = 300, which centres the icon in the
         // bar.
         int x = this.width - 5 - 1 - iconHeight - 1;
         int y = this.height - this.barHeight + (this.barHeight - iconHeight) / 2;
         switch(Notifications.currentType) {
         case 1:
            if(messageIcon == null) {
               messageIcon = display.getIconLoader().loadIcon("notificationmessage");
            }

            if(messageIcon != null) {
               // Anchor 20 is Graphics.TOP | LEFT, so x and y mark the icon's top-left corner.
               graphics.drawImage(messageIcon, x, y, 20);
               return;
            }
            break;
         case 2:
            if(buzzIcon == null) {
               buzzIcon = display.getIconLoader().loadIcon("notificationbuzz");
            }

            if(buzzIcon != null) {
               graphics.drawImage(buzzIcon, x, y, 20);
            }
            break;
         case 3:
            if(callIcon == null) {
               callIcon = display.getIconLoader().loadIcon("notificationcall");
            }

            if(callIcon != null) {
               graphics.drawImage(callIcon, x, y, 20);
               return;
            }
            break;
         case 4:
            if(authIcon == null) {
               authIcon = display.getIconLoader().loadIcon("notificationauth");
            }

            if(authIcon != null) {
               graphics.drawImage(authIcon, x, y, 20);
               return;
            }
            break;
         case 5:
            if(chatIcon == null) {
               chatIcon = display.getIconLoader().loadIcon("notificationchat");
            }

            if(chatIcon != null) {
               graphics.drawImage(chatIcon, x, y, 20);
               return;
            }
            break;
         case 6:
            if(fileIcon == null) {
               fileIcon = display.getIconLoader().loadIcon("notificationfile");
            }

            if(fileIcon != null) {
               graphics.drawImage(fileIcon, x, y, 20);
               return;
            }
            break;
         case 7:
            if(voicemailIcon == null) {
               voicemailIcon = display.getIconLoader().loadIcon("notificationvoicemail");
            }

            if(voicemailIcon != null) {
               graphics.drawImage(voicemailIcon, x, y, 20);
               return;
            }
            break;
         default:
            break;
         }
      }

   }

   private void updateStatusIcon() {
      Image icon = null;
      // Status 2 shows the away icon and 4 the busy icon. Any other status, including 0, gives a
      // null icon, which setTitleIcon receives as is.
      switch(display.getUser().status) {
      case 2:
         icon = display.getIconLoader().loadIcon("away");
         break;
      case 4:
         icon = display.getIconLoader().loadIcon("dnd");
         break;
      default:
         break;
      }

      this.setTitleIcon(icon);
      display.repaintCanvas();
   }

   public void resetAlerts() {
      // Vibration and sound stop first in every case.
      display.stopVibrate();
      display.stopSound();
      // While notifications remain, a 500 timer and blinking are started. Otherwise the cached
      // icons are dropped, currentType is set to -1 so paintOverlay stops drawing, and the right
      // label is cleared.
      if(Notifications.getTotal() != 0) {
         display.startTimer(500);
         display.setBlinking(true);
      } else {
         buzzIcon = null;
         messageIcon = null;
         callIcon = null;
         authIcon = null;
         chatIcon = null;
         Notifications.currentType = -1;
         this.clearRightLabel();
      }

      // The menu is rebuilt only while a MainMenuScreen is the current screen, so its unread
      // suffixes follow the new counts.
      if(display.getCurrentScreen() instanceof MainMenuScreen) {
         this.updateMenu();
      }

   }

   public void activate() {
      // Takes back the response listener, so replies reach onResponse again after another screen
      // held it. Alerts are reset only when this screen is current, and the menu and list are
      // refreshed either way.
      display.getClient().setResponseListener(this);
      if(this.isCurrent()) {
         this.resetAlerts();
      }

      this.updateMenu();
      this.contactList.refresh();
   }

   public void layoutList() {
      // The list is measured before it is laid out, and the search box font is updated to match
      // the bar height.
      this.contactList.measure();
      this.contactList.layout();
      if(this.overlay != null) {
         this.overlay.setFont(this.barHeight, this.font);
      }

      this.contactList.setFocused(true);
   }

   public void onError(Exception error) {
      // A SecurityException shows the fixed ID_12021 text with false as the second flag. Other
      // errors show their own message with true.
      if(!(error instanceof SecurityException)) {
         display.showError(error.getMessage(), true, false);
         return;
      }

      display.showError(Account2.getTextById(ID_12021), false, false);
   }

   public void onDialogClosed(int command) {
      // Command 16 ends the application through the imported class's terminate. Any other command
      // just restores the previous displayable.
      if(command == 16) {
         Quabedor.terminate();
         return;
      }

      display.restoreDisplayable();
   }

   public void onConnectionEvent(int event) {
      // Events 1, 2, 3 and 6 reset alerts when this screen is showing and not busy. Events 1 and 6
      // also call updateConnection(true), while other events are ignored.
      if(event == 1 || event == 2 || event == 3 || event == 6) {
         if(display.getCurrentScreen() == this && !this.running) {
            this.resetAlerts();
         }

         if(event == 6 || event == 1) {
            display.updateConnection(true);
         }
      }

   }

   // Searches the given group first, then the following groups until it wraps back to the start.
   private void selectMatch(String text, int position, PendingInvite group, int start) {
      if(group != null) {
         boolean done = false;
         int current = start;
         // Only the first search uses the caller's position. Each later group is searched from its
         // own position with -1.
         int match = this.pickMatch(text, group, start, position);

         while(match == -1 && !done) {
            // Steps to the group after current. The search stops when getGroupAt returns null or
            // when it comes back to the start position, so each group is searched at most once.
            PendingInvite next = this.contactList.getGroupAt(current, true);
            if(next != null) {
               current = next.position;
               if(next.position == start) {
                  done = true;
                  continue;
               }

               match = this.pickMatch(text, next, current, -1);
               continue;
            }

            done = true;
         }

         // The selection moves and the view scrolls only on a match. With no match, the list stays
         // as it was.
         if(match != -1) {
            this.contactList.select(match);
            this.contactList.scrollToSelection();
            display.repaintCanvas();
         }
      }

   }

   private void showMessageItem(int type, Account2 message) {
      // The message opens before its state changes.
      display.openMessage(type, message, true);
      // Unread type 1 and type 4 messages are marked read. An unread type 3 message is
      // acknowledged by requestId instead. Read messages and other types change nothing.
      if(type != 1 && type != 4 || message.read) {
         if(type == 3 && !message.read) {
            display.getClient().acknowledge(message.requestId);
            return;
         }
      } else {
         Account2.markRead(type, message.id, true);
      }

   }

   private void showNextRequest() {
      // Because findUnread falls back to the last entry, this reopens the last file notice when
      // every one is read. A null result opens nothing.
      Account2 request = this.findUnread(6);
      if(request != null) {
         Account2.markRead(6, request.id, true);
         String text = Account2.getText(6, request.id);
         // A new Account2 is built from the stored request's fields, with sender and id copied
         // across, and opened with mode 12.
         Account2 reply = new Account2(request.from, false, null, request.subject, text);
         reply.senderJid = request.sender;
         reply.id = request.id;
         display.openMessage(12, reply);
      }

   }

   public void onBackKey() {
      // The back key opens the notification handling only while a notification type is current.
      if(Notifications.currentType != -1) {
         this.openNotification(false);
      }

   }

   public boolean isSystemGroupSelected() {
      Object item = this.selected;
      // Only a PendingInvite can count as a system group. A contact or a null selection gives
      // false.
      if(item instanceof PendingInvite) {
         return ((PendingInvite)item).isSystemGroup();
      }

      return false;
   }

   public Contact[] getSelectedContacts() {
      Object item = this.selected;
      // A non-group selection is cast to Contact, so a null selection gives a one-element array
      // that holds null.
      if(!(item instanceof PendingInvite)) {
         return new Contact[]{(Contact)item};
      }

      return ((PendingInvite)item).getMemberArray();
   }

   private String getSectionTitle(Context section) {
      // An empty section gives null, which makes the section menus leave out their header rows. A
      // non-empty one gives the ID_4078 text when collapsed and the ID_4077 text when expanded,
      // each with the section's name.
      if(section.getCount() > 0) {
         if(!section.expanded) {
            return Account2.formatTextWithArg(ID_4078, section.name);
         }

         return Account2.formatTextWithArg(ID_4077, section.name);
      }

      return null;
   }

   // Returns the first unread entry of the type, or the last one when all are read.
   private Account2 findUnread(int type) {
      // For example, entries read, unread, read give the second one, and three read entries give
      // the third. A null or empty list gives null.
      Vector messages = Account2.getMessages(type, false);
      if(messages != null && messages.size() > 0) {
         Account2 message = null;

         for(int idx = 0; idx < messages.size(); idx++) {
            message = (Account2)messages.elementAt(idx);
            if(!message.read) {
               break;
            }
         }

         return message;
      }

      return null;
   }

   public boolean onPointer(int x, int y) {
      // Pointer input is never consumed here and always gives false.
      return false;
   }

   public void onProfiles(ProfileData[] profiles) {
      // Stores the received profiles through setProfiles with true, then closes the waiting
      // screen.
      display.setProfiles(profiles, true);
      display.restoreDisplayable();
   }

   public void select(Object item) {
      // The command bar gets the same selection, so both stay in step.
      this.selected = item;
      display.getCommandBar().setSelection(item);
   }

   public void onAlertCancelled(int kind) {
      // Cancelling any alert clears pendingJid and the mode, so a late profile reply fails the
      // test in onResponse.
      display.pendingJid = null;
      this.pendingDialog = -1;
      display.restoreDisplayable();
   }

   public void clearSelection() {
      // Only the saved contact and group are cleared, while selected keeps its value.
      this.currentGroup = null;
      this.currentContact = null;
      display.getCommandBar().clearSelection();
   }

   public void init() {
      // The order matters: the title and icon come first, then the list is created and added to
      // the panel, then it gets its groups, and the menu is built last.
      this.setTitle(display.getUser().getStatusMessage());
      this.updateStatusIcon();
      this.contactList = new ContactListView(this.width, this.viewHeight, 1, 1, this.font, this);
      this.addItem(this.contactList);
      this.groups = display.getGroups();
      this.contactList.setGroups(this.groups);
      this.updateMenu();
   }

   /**
    * The contact list is created in init, not here, so methods that use it must not run before
    * init. getScrollOffset and getContentHeight return 0 until then.
    */
   public MainMenuScreen() {
      // The search overlay is created here with the bar height and armed right away. showMidHint
      // is turned on.
      display.getClient().setResponseListener(this);
      this.overlay = new PopupWidget(1, this.font, this.barHeight, this);
      this.overlay.setArmed(true);
      this.showMidHint = true;
   }

   /**
    * onPopupClosed and onPopupOpened change viewHeight by the search box height and must be called in pairs,
    * or the list drifts in size.
    */
   public synchronized void onPopupClosed() {
      // For example, viewHeight 280 with a 20-pixel search box becomes 260 on open and 280 again
      // on close.
      this.viewHeight += this.overlay.getAvailableHeight();
      this.contactList.setHeight(this.viewHeight);
   }

   public synchronized void onPopupOpened() {
      this.viewHeight -= this.overlay.getAvailableHeight();
      this.contactList.setHeight(this.viewHeight);
   }

   public void refreshList() {
      // Rebuilds the rows from the current groups without re-measuring the layout.
      this.contactList.rebuild();
   }

   public void updateContact(Contact contact) {
      // The contact is updated first and then the list is rebuilt, so its row reflects the change.
      this.contactList.updateContact(contact);
      this.contactList.rebuild();
   }

   public void setGroups(Vector groups) {
      this.contactList.setGroups(groups);
   }

   /**
    * These listener callbacks take no action on this screen.
    */
   public void onData(byte[] data, long length) {
   }

   public void onItems(int type, Vector items) {
   }

   public void onError(Exception error, boolean fatal) {
   }

   public void onMessage(int type, Account2 message) {
   }

   public void onData(byte[] data) {
   }

   public void onHide() {
   }

   public void onShow() {
   }

   public void onPause() {
   }

   public void onResume() {
   }

   public void showMoreMenu() {
      // Shows the same entries as action 100, titled by ID_10009 and opened as a list popup
      // instead.
      this.addOverlay(PopupWidget.createListPopup(this.buildMoreItems(), this, this, Account2.getTextById(ID_10009)));
   }
}
