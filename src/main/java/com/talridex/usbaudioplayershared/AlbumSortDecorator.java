/*
 * Orders album lists in place for one of five sort options chosen by index. addSortOptions
 * supplies the labels in option order, and sortBy maps the chosen index to a comparator built for
 * the direction from isDescending, then calls Collections.sort on the shared items list. The
 * sorted flag is true only after the title sort. Artist sorts read the IgnoreTheInArtistSort
 * preference on every call, and the added-at sort compares as integers, as yyyy-MM-dd dates or as
 * text depending on the two constructor flags.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.ESDAlbum;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AlbumSortDecorator extends BaseSortDecorator<ESDAlbum>{
    // Whether to compare added-at values as numbers
    boolean numericSort;
    // Whether to use date compare (rather than string compare) for ordering at date added.
    boolean dateSort;

    public AlbumSortDecorator(String preferenceKey, ArrayList<ESDAlbum> defaultElements, boolean numericSort, boolean dateSort){
        super(preferenceKey, defaultElements);
        // When the stored option is the title sort (0), sorted starts true before any sort runs.
        if(getSortOption() == 0) sorted = true;  // sort on title by default
        this.numericSort = numericSort;
        this.dateSort = dateSort;
    }

    @Override
    void addSortOptions(Context ctx, ActionListener actionListener) {
        // A label's position is the option index sortBy receives, so this order must follow the
        // switch cases 0 to 4.
        ArrayList<String> values = new ArrayList<>();

        values.add(ctx.getString(StringResources.stringLowP));
        values.add(ctx.getString(StringResources.stringCapD));
        values.add(ctx.getString(StringResources.stringCapH5));
        values.add(ctx.getString(StringResources.stringCapQ5));
        values.add(ctx.getString(StringResources.stringCapE));
        showSortOptions(ctx, actionListener, values);
    }

    @Override
    void sortBy(int option) {
        // Works on the shared items list, so callers see the new order directly.
        ArrayList<ESDAlbum> albums = items;
        // Returns before touching sorted, so the flag keeps its previous value when there
        // is nothing to sort.
        if(albums == null){
            Progress.appendErrorLog("m_elements == null in sort AlbumSortDecorator!");
            return;
        }

        // Cleared first so every option except the title sort leaves it false, as does an index
        // outside 0 to 4, which also leaves the order unchanged.
        sorted = false;
        switch (option) {
            case 0:
                sorted = true;
                sortByTitle(albums);
                break;
            case 1:
                sortByArtist(albums);
                break;
            case 2:
                // Unlike the other cases, the direction goes in as a parameter, ascending being
                // the opposite of isDescending; this sort compares getYear values.
                sortByRating(!isDescending(), items);
                break;
            case 3:
                // sortByYear orders by the added-at text, not by getYear.
                sortByYear(albums);
                break;
            case 4:
                sortByArtistAndRating(albums);
                break;
        }
    }

    /**
     * Artist sort ignores case and, when the preference is on, drops a leading "THE " from both
     * names. Albums with an empty artist come before all others in ascending order and after
     * them in descending order.
     */
    public void sortByArtist(ArrayList<ESDAlbum> albums){
        // Read on every sort, so a changed preference takes effect at the next sort without
        // rebuilding the decorator.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(com.talridex.usbaudioplayershared.ScreenSlidePagerActivity.m_activity);
        boolean ignoreTheForArtistSort = sharedPref.getBoolean("IgnoreTheInArtistSort", false);

        if(isDescending()){
            // Sort on artist descending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    int result = 0;

                    // The descending comparator swaps lhs and rhs and otherwise matches the
                    // ascending one.
                    String artist1 = rhs.getArtist().toUpperCase();
                    String artist2 = lhs.getArtist().toUpperCase();
                    if(artist1.length() > 0 && artist2.length() > 0) {
                        // A leading "THE " is skipped when the preference is on
                        if(ignoreTheForArtistSort && artist1.startsWith("THE "))
                            artist1 = artist1.substring(4);
                        if(ignoreTheForArtistSort && artist2.startsWith("THE "))
                            artist2 = artist2.substring(4);
                        result = artist1.toUpperCase().compareTo(artist2);
                    }
                    else
                        result = artist1.length() - artist2.length();

                    return result;
                }
            };
            Collections.sort(albums, cs);
        }
        else{
            // Sort on artist ascending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    int result = 0;

                    String artist1 = lhs.getArtist().toUpperCase();
                    String artist2 = rhs.getArtist().toUpperCase();
                    // Two empty artists give 0; one empty artist gives a length difference whose
                    // sign decides, e.g. empty against ABBA gives 0 - 4 = -4, so the empty one
                    // goes first.
                    if(artist1.length() > 0 && artist2.length() > 0) {
                        if(ignoreTheForArtistSort && artist1.startsWith("THE "))
                            artist1 = artist1.substring(4);
                        if(ignoreTheForArtistSort && artist2.startsWith("THE "))
                            artist2 = artist2.substring(4);
                        result = artist1.toUpperCase().compareTo(artist2);
                    }
                    else
                        result = artist1.length() - artist2.length();

                    return result;
                }
            };
            Collections.sort(albums, cs);
        }
    }


    /**
     * Groups by artist, ascending in both directions, and within one artist orders by getYear,
     * newest first when descending and oldest first otherwise.
     */
    public void sortByArtistAndRating(ArrayList<ESDAlbum> albums){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(com.talridex.usbaudioplayershared.ScreenSlidePagerActivity.m_activity);
        boolean ignoreTheForArtistSort = sharedPref.getBoolean("IgnoreTheInArtistSort", false);

        if(isDescending()){
            // Sort on artist ascending, year descending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    int result = 0;

                    String artist1 = lhs.getArtist().toUpperCase();
                    String artist2 = rhs.getArtist().toUpperCase();
                    if(artist1.length() > 0 && artist2.length() > 0) {
                        if(ignoreTheForArtistSort && artist1.startsWith("THE "))
                            artist1 = artist1.substring(4);
                        if(ignoreTheForArtistSort && artist2.startsWith("THE "))
                            artist2 = artist2.substring(4);

                        int year1 = lhs.getYear();
                        // A missing year (0) becomes -1 so that, with year2 - year1, it comes
                        // after every real year of the same artist.
                        if(year1 == 0)
                            year1 = -1;
                        int year2 = rhs.getYear();
                        if(year2 == 0)
                            year2 = -1;
                        int yearComp = year2 - year1;

                        int artistComp = artist1.toUpperCase().compareTo(artist2);

                        // The artist result scaled by 10000 outweighs any year difference below
                        // 10000, so the year only decides between equal artists. For ABBA against
                        // ACDC compareTo gives -1; with years 1990 and 1975 the result is -10000 -
                        // 15, still negative, so ABBA comes first.
                        result = artistComp * 10000 + yearComp;
                    }
                    else
                        result = artist1.length() - artist2.length();


                    return result;
                }
            };
            Collections.sort(albums, cs);
        }
        else{
            // Sort on artist ascending, year ascending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    int result = 0;

                    String artist1 = lhs.getArtist().toUpperCase();
                    String artist2 = rhs.getArtist().toUpperCase();
                    if(artist1.length() > 0 && artist2.length() > 0) {
                        if(ignoreTheForArtistSort && artist1.startsWith("THE "))
                            artist1 = artist1.substring(4);
                        if(ignoreTheForArtistSort && artist2.startsWith("THE "))
                            artist2 = artist2.substring(4);

                        int year1 = lhs.getYear();
                        // A missing year becomes 10000 so it sorts after every real year: 10000
                        // against 1980 gives 8020, positive.
                        if(year1 == 0)
                            year1 = 10000;
                        int year2 = rhs.getYear();
                        if(year2 == 0)
                            year2 = 10000;
                        int yearComp = year1 - year2;

                        int artistComp = artist1.toUpperCase().compareTo(artist2);

                        result = artistComp * 10000 + yearComp;
                    }
                    else
                        result = artist1.length() - artist2.length();

                    return result;
                }
            };
            Collections.sort(albums, cs);
        }
    }


    /**
     * Orders by the added-at value; numericSort is checked before dateSort, and with neither set
     * the values compare as text.
     */
    public void sortByYear(ArrayList<ESDAlbum> albums){
        if(isDescending()){
            // Sort on added-At descending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    if(numericSort) {
                        // Empty values sort last and equal each other. A non-numeric value
                        // makes Integer.parseInt throw, and the exception escapes
                        // Collections.sort.
                        if (lhs.getAddedAt().length() > 0 && rhs.getAddedAt().length() > 0) {
                            int i1 = Integer.parseInt(rhs.getAddedAt());
                            int i2 = Integer.parseInt(lhs.getAddedAt());
                            return i1 - i2;
                        }
                        return Boolean.compare(lhs.getAddedAt().length() == 0, rhs.getAddedAt().length() == 0);
                    } else if(dateSort){
                        // Only a left value longer than 8 characters triggers date parsing, and
                        // yyyy-MM-dd also parses the leading date of a longer value. If either
                        // side fails to parse, the exception is logged and the text comparison
                        // below decides.
                        if(lhs.getAddedAt().length() > 8) {
                            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date date1 = formatter.parse(lhs.getAddedAt());
                                Date date2 = formatter.parse(rhs.getAddedAt());
                                return date2.compareTo(date1);
                            } catch (ParseException e) {
                                Progress.logE("sortAlbumsOnDateAdded album", e);
                            }
                        }
                        // For zero-padded yyyy-MM-dd values text order equals date order, so the
                        // fallback still orders such dates correctly.
                        return rhs.getAddedAt().compareTo(lhs.getAddedAt());
                    } else {
                        return rhs.getAddedAt().compareTo(lhs.getAddedAt());
                    }
                }
            };
            Collections.sort(albums, cs);
        }
        else{
            // Sort on added-at ascending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    if(numericSort) {
                        if (lhs.getAddedAt().length() > 0 && rhs.getAddedAt().length() > 0) {
                            int i1 = Integer.parseInt(lhs.getAddedAt());
                            int i2 = Integer.parseInt(rhs.getAddedAt());
                            return i1 - i2;
                        }
                        // As in the descending branch, empty values sort last, because
                        // Boolean.compare puts true after false.
                        return Boolean.compare(lhs.getAddedAt().length() == 0, rhs.getAddedAt().length() == 0);
                    }
                    else if(dateSort){
                        if(lhs.getAddedAt().length() > 8) {
                            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date date1 = formatter.parse(lhs.getAddedAt());
                                Date date2 = formatter.parse(rhs.getAddedAt());
                                return date1.compareTo(date2);
                            } catch (ParseException e) {
                                Progress.logE("sortAlbumsOnDateAdded album", e);
                            }
                        }
                        return lhs.getAddedAt().compareTo(rhs.getAddedAt());
                    }
                    else {
                        return lhs.getAddedAt().compareTo(rhs.getAddedAt());
                    }
                }
            };
            Collections.sort(albums, cs);
        }
    }


    /**
     * Compares upper-cased titles; any exception, such as from a null title, makes the pair count
     * as equal.
     */
    public void sortByTitle(ArrayList<ESDAlbum> albums){
        if(isDescending()){
            // Sort on Title descending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    try {
                        String s1 = lhs.getTitle().toUpperCase();
                        String s2 = rhs.getTitle().toUpperCase();
                        return s2.compareTo(s1);
                    }
                    catch (Exception ex){
                        return 0;
                    }
                }
            };
            Collections.sort(albums, cs);
        }
        else {
            // Sort on Title ascending
            Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
                @Override
                public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                    try {
                        String s1 = lhs.getTitle().toUpperCase();
                        String s2 = rhs.getTitle().toUpperCase();
                        return s1.compareTo(s2);
                    }
                    catch (Exception ex){
                        return 0;
                    }
                }
            };

            Collections.sort(albums, cs);
        }
    }

    /**
     * Direction comes from the parameter rather than isDescending, and the compared value is
     * getYear.
     */
    public void sortByRating(boolean ascending, ArrayList<ESDAlbum> albums){
        Comparator<ESDAlbum> cs = new Comparator<ESDAlbum>() {
            @Override
            public int compare(ESDAlbum lhs, ESDAlbum rhs) {
                int rating1 = lhs.getYear();
                int rating2 = rhs.getYear();

                // Missing values go last
                if(rating1 == 0)
                    rating1 = ascending ? 10000 : -1;
                if(rating2 == 0)
                    rating2 = ascending ? 10000 : -1;

                // Ascending, a missing year becomes 10000 and 10000 - 1995 is positive, so it goes
                // after 1995; descending, it becomes -1 and 1995 - (-1) is positive, so it again
                // goes last.
                if(ascending)
                    return rating1 - rating2;
                else
                    return rating2 - rating1;
            }
        };
        Collections.sort(albums, cs);
    }
}
