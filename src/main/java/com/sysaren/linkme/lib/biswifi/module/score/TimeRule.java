/*
 * Parses and evaluates time rules such as DoW(1-5);HoD(9-18). Rules are separated by semicolons,
 * each is a label followed by comma-separated ranges in parentheses, and a range is either a-b or
 * a single number. matchesAt parses the text again on every call and needs every rule to hold at
 * the given Calendar time. Text that cannot be parsed yields rules that never match rather than an
 * error, while null or empty text matches at any time.
 */
package com.sysaren.linkme.lib.biswifi.module.score;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class TimeRule {

    // Types

    public enum RuleType {

        UnKnown("UnKnown"),
        DayOfWeek("DoW"),
        HourOfDay("HoD");

        private String label;

        RuleType(String label) {
            this.label = label;
        }

        /**
         * Compares case-insensitively against DoW and HoD, so dow works, but surrounding spaces do
         * not; anything else, including null or empty, gives UnKnown.
         */
        public static RuleType fromLabel(String label) {
            if (label != null) {
                int len = label.length();
                if (len > 0) {
                    if (label.equalsIgnoreCase(DayOfWeek.label)) {
                        return DayOfWeek;
                    } else if (label.equalsIgnoreCase(HourOfDay.label)) {
                        return HourOfDay;
                    }
                }
            }

            return UnKnown;
        }
    }

    public static class Range {
        int start;
        int end;

        /**
         * Examples: 1-5 gives 1..5, 5-1 is swapped to 1..5, and 7 gives 7..7. Text that
         * Integer.valueOf rejects returns null and is dropped by parseRanges. This includes a
         * space before a digit, and a leading minus, which splits at index 0 into an empty start.
         */
        public static Range parse(String text) {
            if (text != null) {
                int len = text.length();
                if (len > 0) {
                    try {
                        Range obj = new Range();

                        int in = text.indexOf("-");
                        if (in != -1) {
                            String startString = text.substring(0, in);
                            String endString = text.substring(in + 1);

                            obj.start = Integer.valueOf(startString);
                            obj.end = Integer.valueOf(endString);

                        } else {
                            obj.start = Integer.valueOf(text);
                            obj.end = obj.start;
                        }

                        obj.normalize();

                        return obj;

                    } catch (Exception e) {
                        // unparsable text yields null
                    }
                }
            }

            return null;
        }

        /**
         * Keeps start no greater than end, so matches can test start and end as lower and upper
         * bounds.
         */
        private void normalize() {
            if (start > end) {
                int tmp = start;
                start = end;
                end = tmp;
            }
        }
    }


    // Fields
    private RuleType type;
    private List<Range> ranges;

    // Methods

    public static List<TimeRule> parseRules(String text) {
        // Empty pieces between semicolons get null from parseRule and are skipped; null or empty
        // text returns null.
        if (text != null && text.length() > 0) {
            String[] subTexts = text.split(";");
            if (subTexts.length > 0) {

                List<TimeRule> rules = new ArrayList<>();

                for (String subText : subTexts) {
                    TimeRule rule = parseRule(subText);
                    if (rule != null) {
                        rules.add(rule);
                    }
                }

                return rules;
            }
        }

        return null;
    }

    public static boolean matchesAt(String text, Calendar calendar) {
        List<TimeRule> rules = parseRules(text);
        return matchesAll(rules, calendar);
    }

    // A null rule list matches; otherwise every rule must match (an empty list does not)
    public static boolean matchesAll(List<TimeRule> rules, Calendar calendar) {
        if (rules != null) {
            boolean matches = false;

            for (TimeRule rule : rules) {
                matches = rule.matches(calendar);
                if (!matches) {
                    break;
                }
            }

            return matches;
        } else {
            return true;
        }
    }

    /**
     * In each of these cases a rule is still returned, but matches gives false, so the whole rule
     * list fails: no parenthesis (the whole text is the label and ranges stay null), a parenthesis
     * at index 0 (type stays null), or an UnKnown label or missing ) (ranges stay null).
     */
    private static TimeRule parseRule(String text) {

        if (text != null) {
            int len = text.length();
            if (len > 0) {
                try {
                    TimeRule obj = new TimeRule();

                    int inLParenth = text.indexOf("(");
                    if (inLParenth == -1) {
                        String typeString = text;
                        obj.type = RuleType.fromLabel(typeString);

                    } else {
                        if (inLParenth == 0) {
                            // 无效规则
                            obj.type = null;

                        } else {
                            String typeString = text.substring(0, inLParenth);
                            obj.type = RuleType.fromLabel(typeString);
                            if (obj.type != RuleType.UnKnown) {
                                // Searches from the ( onward, so the first ) after it closes the
                                // range list and anything after that is ignored.
                                int inRParenth = text.indexOf(")", inLParenth);
                                if (inRParenth != -1) {
                                    String rangesString = text.substring(inLParenth + 1, inRParenth);
                                    obj.ranges = parseRanges(rangesString);
                                }
                            }
                        }
                    }

                    return obj;

                } catch (Exception e) {
                    // unparsable text yields null
                }
            }
        }

        return null;
    }

    private static List<Range> parseRanges(String text) {
        if (text != null && text.length() > 0) {
            String[] subTexts = text.split(",");
            if (subTexts.length > 0) {

                List<Range> ranges = new ArrayList<>();
                for (String subText : subTexts) {

                    Range range = Range.parse(subText);
                    if (range != null) {
                        ranges.add(range);
                    }
                }

                return ranges;
            }
        }

        return null;
    }

    public RuleType getType() {
        return type;
    }

    public boolean matches(Calendar calendar) {
        RuleType type = getType();
        List<Range> ranges = getRanges();

        boolean matches = false;

        if (type == RuleType.DayOfWeek) {
            if (ranges != null && ranges.size() > 0) {
                // Calendar counts Sunday as 1 through Saturday as 7; subtracting 1 and turning 0
                // into 7 gives Monday = 1 through Sunday = 7. Example: Wednesday is 4, becomes 3,
                // and falls inside DoW(1-5).
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if (dayOfWeek == 0) dayOfWeek = 7;

                for (Range day : ranges) {
                    if (dayOfWeek >= day.start && dayOfWeek <= day.end) {
                        matches = true;
                        break;
                    }
                }

            } else {
                matches = false;
            }

        } else if (type == RuleType.HourOfDay) {
            if (ranges != null && ranges.size() > 0) {
                // Seconds since midnight, with midnight itself moved to 86400, so it counts as
                // 24:00 and falls in a range that ends at 24.
                int secondOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
                if (secondOfDay == 0) secondOfDay = 86400;

                for (Range hour : ranges) {
                    int startSecondOfDay = hour.start * 3600;
                    int endSecondOfDay = hour.end * 3600;
                    // Ranges are open at the start and closed at the end. HoD(9-18) covers
                    // 09:00:01 through 18:00:00, HoD(0-24) covers the whole day, and a single hour
                    // such as HoD(5) covers nothing.
                    if (secondOfDay > startSecondOfDay && secondOfDay <= endSecondOfDay) {
                        matches = true;
                        break;
                    }
                }

            } else {
                matches = false;
            }
        }

        return matches;
    }

    public List<Range> getRanges() {
        return ranges;
    }

}
