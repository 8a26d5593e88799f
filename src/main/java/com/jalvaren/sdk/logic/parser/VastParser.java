/*
 * Reads VAST XML into a VideoAds model, and reads a server time value from a small XML reply. The
 * string overloads return null for empty input and otherwise parse the UTF-8 bytes as a stream.
 * parseVast walks the pull-parser events once and keeps three local values: the ad being built,
 * the icon being built, and an Extensions flag. A start tag of Ad opens a VideoAd, child elements
 * fill that ad or the open icon, and the end tag of Icon or Ad attaches the object and clears it.
 * parseServerTime keeps the last ServerTime text, moved two days ahead by formatExpires.
 */
package com.jalvaren.sdk.logic.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvaren.sdk.model.video.ImpressionInfo;
import com.jalvaren.sdk.model.video.LineIconInfo;
import com.jalvaren.sdk.model.video.LineTrackingInfo;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.NumberParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse VAST.XML to model.
 */
public final class VastParser {

    public  VideoAds parseVast(String source) {
        return TextUtils.isEmpty(source) ? null : parseVast(toInputStream(source));
    }

    /**
     * Java always supports UTF-8, so the null result is not expected in practice;
     * parseVast(InputStream) returns null for a null stream.
     */
    private InputStream toInputStream(String source) {
        ByteArrayInputStream result = null;
        try {
            result = new ByteArrayInputStream(source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public  VideoAds parseVast(InputStream inputStream) {
        Log.i("Appcoach", "parserXMLPULL: *************************************************");
        // Stays null only when no stream is given; otherwise a VideoAds is returned even if
        // parsing throws, holding whatever was read before the error.
        VideoAds vaProfile = null;
        // True between the start and end tags of Extensions; AppScore, EndCard and TransactionId
        // are read only while it is set.
        boolean isExtensions = false;
        if (null != inputStream) {
            vaProfile = new VideoAds();
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xmlPullParser = factory.newPullParser();
                xmlPullParser.setInput(inputStream, "UTF-8");
                // videoAd is non-null only between an Ad start and end at depth 2, and iconInfo
                // only between an Icon start and end.
                VideoAd videoAd = null;
                LineIconInfo iconInfo = null;
                // Each turn advances with next(). Branches that call nextText() leave the parser
                // on that element's END_TAG, which next() then steps past, so those END_TAGs never
                // reach the switch. Nothing is lost by this, because the END_TAG branch handles
                // only Ad, Icon and Extensions, and none of these is read with nextText().
                for (int eventType = xmlPullParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; xmlPullParser.next(), eventType = xmlPullParser.getEventType()) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String elementTemp = xmlPullParser.getName();
                            // Depth 1 is the root element; any root other than VAST stops parsing
                            // and returns an error profile with no ads.
                            if (1 == xmlPullParser.getDepth() && !elementTemp.equals("VAST")) {
                                vaProfile.setAdError(true);
                                vaProfile.setAdErrorMessage("No vast!");
                                return vaProfile;
                            }

                            LogPrinter.i("Appcoach", "parserXMLPULL START_TAG:" + elementTemp + ",No:" + xmlPullParser.getDepth());
                            // An Error directly under VAST (depth 2) also stops parsing at once,
                            // keeping any ads already finished; a deeper Error matches no branch
                            // below and is ignored.
                            if (elementTemp.equals("Error") && 2 == xmlPullParser.getDepth()) {
                                vaProfile.setAdError(true);
                                vaProfile.setAdErrorMessage("vast is wrong!");
                                return vaProfile;
                            }

                            // Depth 2 is a direct child of VAST, as in <VAST><Ad>. Clearing the
                            // error flag here undoes an error set for an earlier ad, such as by
                            // Wrapper.
                            if (elementTemp.equals("Ad") && 2 == xmlPullParser.getDepth()) {
                                videoAd = new VideoAd();
                                vaProfile.setAdError(false);

                                //广告序列
                                String sequence = xmlPullParser.getAttributeValue(null, "sequence");
                                // getAttributeValue returns null when the attribute is absent, and
                                // that null is what NumberParser.parseInt receives.
                                int sequenceTemp = NumberParser.parseInt(sequence);
                                videoAd.setAdSequence(sequenceTemp);

                                //广告的Id
                                String adId = xmlPullParser.getAttributeValue(null, "id");
                                videoAd.setAdId(adId);

                            } else if (elementTemp.equals("Wrapper") && 3 == xmlPullParser.getDepth()) {
                                vaProfile.setAdError(true);
                                vaProfile.setAdErrorMessage("not support wrapper!");
                            } else if (elementTemp.equals("AdSystem")) {
                                if (videoAd != null) {
                                    String version = xmlPullParser.getAttributeValue(null, "version");
                                    videoAd.setAdSystemVersion(version);
                                    LogPrinter.i("Appcoach", "parserXMLPULL version=" + version);
                                    // nextText() returns the element's text and leaves the parser
                                    // on its END_TAG. If the element holds child elements, it
                                    // throws XmlPullParserException, which is caught below and
                                    // ends the parse.
                                    String nextText = xmlPullParser.nextText();
                                    LogPrinter.i("Appcoach", "parserXMLPULL nextText=" + nextText);
                                    videoAd.setAdSystemName(nextText);
                                }

                            } else if (elementTemp.equals("AdTitle")) {
                                if (videoAd != null) {
                                    String adTitle = xmlPullParser.nextText();
                                    videoAd.setAdTitle(adTitle);
                                }
                            } else if (elementTemp.equals("Description")) {
                                if (videoAd != null) {
                                    String description = xmlPullParser.nextText();
                                    videoAd.setDescription(description);
                                }
                            } else if (elementTemp.equals("Impression")) {
                                // The impression text is consumed even outside an Ad, but it is
                                // attached only while an ad is open.
                                ImpressionInfo impression = new ImpressionInfo();
                                String impressionId = xmlPullParser.getAttributeValue(null, "id");
                                impression.setId(impressionId);
                                String nextText = xmlPullParser.nextText();
                                impression.setUrl(nextText);
                                LogPrinter.i("Appcoach", "parserXMLPULL UrlnextText=" + nextText);
                                if (videoAd != null) {
                                    videoAd.setImpression(impression);
                                }
                            } else if (elementTemp.equals("Creative")) {
                                if (videoAd != null) {
                                    videoAd.setCreativeId(xmlPullParser.getAttributeValue(null, "id"));
                                    videoAd.setCreativeApiFramework(xmlPullParser.getAttributeValue(null, "apiFramework"));
                                    videoAd.setCreativeAdID(xmlPullParser.getAttributeValue(null, "adID"));
                                    videoAd.setCreativeSequence(NumberParser.parseInt(xmlPullParser.getAttributeValue(null, "sequence")));
                                }
                            } else if (elementTemp.equals("Linear")) {
                                // Only a present skipoffset changes the ad; it is parsed as a
                                // non-percent offset, and the ad is marked that way.
                                String strSkipoffset = xmlPullParser.getAttributeValue(null, "skipoffset");
                                if (videoAd != null) {
                                    if (strSkipoffset != null) {
                                        int offsetInt = NumberParser.parseOffset(strSkipoffset, false);
                                        LogPrinter.i("Appcoach", "parserXMLPULL skipoffset offsetFormat=false,offsetValue=" + offsetInt);
                                        videoAd.setSkipOffset(offsetInt);
                                        videoAd.setOffsetPercentType(false);
                                    }
                                }
                            } else if (elementTemp.equals("Duration")) {
                                // nextText() returns an empty string, not null, for an empty
                                // element, so the null check in effect guards only the ad.
                                String durationStr = xmlPullParser.nextText();
                                if (videoAd != null && durationStr != null) {
                                    int duration = NumberParser.parseDuration(durationStr);
                                    videoAd.setDuration(duration);
                                }
                            } else if (elementTemp.equals("MediaFile")) {
                                if (videoAd != null) {
                                    videoAd.setVideoId(xmlPullParser.getAttributeValue(null, "id"));
                                    videoAd.setVideoApiFramework(xmlPullParser.getAttributeValue(null, "apiFramework"));
                                    videoAd.setVideoHeight(NumberParser.parseInt(xmlPullParser.getAttributeValue(null, "height")));
                                    videoAd.setVideoWidth(NumberParser.parseInt(xmlPullParser.getAttributeValue(null, "width")));
                                    videoAd.setVideoType(xmlPullParser.getAttributeValue(null, "type"));
                                    videoAd.setVideoDelivery(xmlPullParser.getAttributeValue(null, "delivery"));
                                    String videoUrl = xmlPullParser.nextText();
                                    videoAd.setVideoUrl(videoUrl);
                                }
                            } else if (elementTemp.equals("Tracking")) {
                                // Same pattern as Impression: the event and URL are always read,
                                // then attached only inside an Ad.
                                LineTrackingInfo trackingInfo = new LineTrackingInfo();
                                String event = xmlPullParser.getAttributeValue(null, "event");
                                trackingInfo.setEvent(event);
                                String nextText = xmlPullParser.nextText();
                                LogPrinter.i("Appcoach", "parserXMLPULL TRACKING=" + nextText);
                                trackingInfo.setUrl(nextText);
                                if (videoAd != null) {
                                    videoAd.setLineTracking(trackingInfo);
                                }
                            } else if (elementTemp.equals("ClickThrough")) {
                                if (videoAd != null) {
                                    videoAd.setVideoClickThroughId(xmlPullParser.getAttributeValue(null, "id"));
                                    String nextText = xmlPullParser.nextText();
                                    videoAd.setVideoClickThroughUrl(nextText);
                                }
                            } else if (elementTemp.equals("ClickTracking")) {
                                if (videoAd != null) {
                                    videoAd.setVideoClickTrackingId(xmlPullParser.getAttributeValue(null, "id"));
                                    String nextText = xmlPullParser.nextText();
                                    videoAd.setVideoClickTrackingUrl(nextText);
                                }
                            } else if (elementTemp.equals("CustomClick")) {
                                if (videoAd != null) {
                                    videoAd.setVideoCustomClickId(xmlPullParser.getAttributeValue(null, "id"));
                                    String nextText = xmlPullParser.nextText();
                                    videoAd.setVideoCustomClickUrl(nextText);
                                }
                            } else if (elementTemp.equals("Icon")) {
                                // A new icon starts on every Icon tag, even outside an Ad, and
                                // replaces any unclosed one. The numeric attributes go through
                                // NumberParser.parseInt, while program and offset stay raw
                                // strings.
                                iconInfo = new LineIconInfo();

                                String width = xmlPullParser.getAttributeValue(null, "width");
                                int widthInt = NumberParser.parseInt(width);
                                iconInfo.setWidth(widthInt);

                                String height = xmlPullParser.getAttributeValue(null, "height");
                                int heightInt = NumberParser.parseInt(height);
                                iconInfo.setHeight(heightInt);

                                String xposition = xmlPullParser.getAttributeValue(null, "xPosition");
                                int xpositionInt = NumberParser.parseInt(xposition);
                                iconInfo.setXPosition(xpositionInt);

                                String yposition = xmlPullParser.getAttributeValue(null, "yPosition");
                                int ypositionInt = NumberParser.parseInt(yposition);
                                iconInfo.setYPosition(ypositionInt);

                                String program = xmlPullParser.getAttributeValue(null, "program");
                                iconInfo.setProgram(program);

                                String offset = xmlPullParser.getAttributeValue(null, "offset");
                                iconInfo.setOffset(offset);
                            } else if (elementTemp.equals("StaticResource")) {
                                // Resource tags count only while an Icon is open; elsewhere the
                                // parser steps into them and their text event is ignored.
                                if (iconInfo != null) {
                                    // The resource type stored is the tag name itself, e.g.
                                    // "StaticResource".
                                    iconInfo.setResourceType(elementTemp);

                                    String creativeType = xmlPullParser.getAttributeValue(null, "creativeType");
                                    iconInfo.setResourceCreativeType(creativeType);

                                    String resourceUrl = xmlPullParser.nextText();
                                    iconInfo.setResourceUrl(resourceUrl);
                                }
                            } else if (elementTemp.equals("IFrameResource")) {
                                if (iconInfo != null) {
                                    iconInfo.setResourceType(elementTemp);

                                    String resourceUrl = xmlPullParser.nextText();
                                    iconInfo.setResourceUrl(resourceUrl);
                                }
                            } else if (elementTemp.equals("HTMLResource")) {
                                if (iconInfo != null) {
                                    iconInfo.setResourceType(elementTemp);

                                    String resourceUrl = xmlPullParser.nextText();
                                    iconInfo.setResourceUrl(resourceUrl);
                                }
                            } else if (elementTemp.equals("IconClickThrough")) {
                                if (iconInfo != null) {
                                    String clickThroughUrl = xmlPullParser.nextText();
                                    iconInfo.setClickThroughUrl(clickThroughUrl);
                                }
                            } else if (elementTemp.equals("IconClickTracking")) {
                                if (iconInfo != null) {
                                    String id = xmlPullParser.getAttributeValue(null, "id");
                                    iconInfo.setClickTrackingId(id);
                                    String clickTrackingUrl = xmlPullParser.nextText();
                                    iconInfo.setClickTrackingUrl(clickTrackingUrl);
                                }
                            } else if (elementTemp.equals("Extensions")) {
                                isExtensions = true;
                            } else if (elementTemp.equals("AppScore")) {
                                // Outside an Ad or Extensions the element's text is not consumed;
                                // it passes through as an ignored TEXT event.
                                if (videoAd != null && isExtensions == true) {
                                    String appScore = xmlPullParser.nextText();
                                    videoAd.setAppScore(NumberParser.parseScore(appScore));
                                }
                            } else if (elementTemp.equals("EndCard")) {
                                if (videoAd != null && isExtensions == true) {
                                    String endcard = xmlPullParser.nextText();
                                    // Compared case-insensitively; any other text leaves the ad's
                                    // end-card value as it was.
                                    if (endcard.equalsIgnoreCase("true")) {
                                        videoAd.setEndCard(true);
                                    }
                                    if (endcard.equalsIgnoreCase("false")) {
                                        videoAd.setEndCard(false);
                                    }
                                }
                            } else if (elementTemp.equals("TransactionId")) {
                                if (videoAd != null && isExtensions == true) {
                                    String transactionId = xmlPullParser.nextText();
                                    videoAd.setTransactionId(transactionId);
                                }
                            } else if (elementTemp.equals("IconViewTracking")) {
                                if (iconInfo != null) {
                                    String iconViewTracking = xmlPullParser.nextText();
                                    LogPrinter.i("Appcoach", "------icon_view_tracking " + iconViewTracking);
                                    iconInfo.setIconVieweTracking(iconViewTracking);
                                }
                            } else if ("RedirectedTo".equals(elementTemp)) {
                                if (videoAd != null) {
                                    String redirectTo = xmlPullParser.nextText();
                                    LogPrinter.i("Appcoach", "------ad_redirectedto " + redirectTo);
                                    videoAd.setRedirectedTo(redirectTo);
                                }
                            }

                            //end of if main xml
                            break;
                        case XmlPullParser.END_TAG:
                            String elementName = xmlPullParser.getName();
                            LogPrinter.i("Appcoach", "parserXMLPULL END_TAG:" + elementName + ",No:" + xmlPullParser.getDepth());
                            // At an END_TAG, getDepth() equals the depth of the matching start
                            // tag, so this matches only the Ad that opened at depth 2. The
                            // finished ad goes to the profile, and later elements are ignored
                            // until the next Ad starts.
                            if (elementName.equals("Ad") && 2 == xmlPullParser.getDepth()) {
                                if (vaProfile != null) {
                                    vaProfile.setVideoAd(videoAd);
                                }
                                videoAd = null;
                            } else if (elementName.equals("Icon")) {
                                // An icon that closes with no open ad is dropped; either way
                                // iconInfo is cleared, so resource tags are ignored until the next
                                // Icon.
                                if (videoAd != null) {
                                    videoAd.setLineIcon(iconInfo);
                                }
                                iconInfo = null;
                            } else if (elementName.equals("Extensions")) {
                                isExtensions = false;
                            }
                            //end of xml's workout
                            break;
                        case XmlPullParser.TEXT:

                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        }
        return vaProfile;
    }

    /**
     * Parse the Time of AC servers
     *
     * @param is XML holding a ServerTime element, e.g. 2015-03-25T09:05:57Z
     * @return the server time moved two days ahead, formatted as yyyyMMdd'T'HHmmss'Z'
     */
    public static String parseServerTime(InputStream is) {
        // Stays null when no ServerTime element exists or when its value cannot be parsed.
        String serverTimeStr = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            // Same event loop as parseVast; each ServerTime element found overwrites the result,
            // so the last one wins.
            for (int eventType = xmlPullParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; xmlPullParser.next(), eventType = xmlPullParser.getEventType()) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:

                        String elementName = xmlPullParser.getName();
                        if (elementName.equals("Code")) {

                        }
                        if (elementName.equals("ServerTime")) {

                            serverTimeStr = xmlPullParser.nextText();
                            serverTimeStr = formatExpires(serverTimeStr);
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        xmlPullParser.getName();

                        break;
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return serverTimeStr;
    }

    /**
     * Converts yyyy-MM-ddTHH:mm:ssZ text to the moment two days later in compact yyyyMMddTHHmmssZ
     * form, returning null for null, empty or unparseable input.
     */
    private static String formatExpires(String utc) {
        String strExpires = null;
        if (utc != null && !utc.equals("")) {
            // Every T becomes a space and every Z is removed, so a time part T09:05:57Z becomes
            // 09:05:57 and the text fits the pattern below.
            utc = utc.replace("T", " ").replace("Z", "");
            // Parsing and both formatters use the device's default time zone, and the trailing Z
            // is added below as literal text, not computed.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date date = sdf.parse(utc);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar carries any overflow, so adding two days to day 30 of a 30-day month
                // gives day 2 of the next month.
                cal.add(Calendar.DAY_OF_MONTH, 2);
                date = cal.getTime();
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
                String fDate = sdfDate.format(date);
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
                String fTime = sdfTime.format(date);
                // A time of 09:05:57 ends up as the date digits followed by T090557Z.
                strExpires = fDate + "T" + fTime + "Z";

            } catch (ParseException e) {
                e.printStackTrace();
            }

            LogPrinter.i("Appcoach", "getExpires fDate=" + strExpires);
        }

        return strExpires;
    }

    /**
     * Instance overload for text: empty input returns null, and other text goes as UTF-8 bytes to
     * the static stream version.
     */
    public String parseServerTime(String source) {
        return TextUtils.isEmpty(source) ? null : parseServerTime(toInputStream(source));
    }
}
