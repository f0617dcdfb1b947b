/*
 * Decides whether a path passes a semicolon-separated filter of case-insensitive substrings.
 * Entries starting with "+" include and entries starting with "-" exclude, and an exclusion wins
 * over an inclusion.
 */
package tellenex.backupengine;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterEngine {
    
    /**
     * Holds lower-cased include substrings; entries that start with neither sign are dropped.
     */
    ArrayList<String> pos = new ArrayList();
    ArrayList<String> neg = new ArrayList();
    boolean anyFilters;
    
    public FilterEngine(String filter) {
        if (filter == null) {
            return;
        }
        for (String s : filter.split(";")) {
            s = s.trim();
            if (s.startsWith("+")) {
                pos.add(s.substring(1).toLowerCase());
            }
            if (s.startsWith("-")) {
                neg.add(s.substring(1).toLowerCase());
            }
        }        
        
        // With no usable entries, including a null filter, validate accepts every path.
        anyFilters = pos.size() + neg.size() > 0;
    }
        
    public boolean validate(String path) {
        if (anyFilters == false) {
            return true;
        }
        
        // Example: filter "+docs;-tmp" rejects "C:/Docs/tmp/a.txt" because exclusions are checked
        // first, accepts "C:/Docs/a.txt" and rejects "C:/b.txt".
        path = path.toLowerCase();
                                        
        for (String s : neg) {
            if (path.indexOf(s) >= 0) {
                return false;
            }
        }
        
        // With only exclusions, any path not excluded passes.
        if (pos.size() == 0) {
            return true;
        }
        
        for (String s : pos) {
            if (path.indexOf(s) >= 0) {
                return true;
            }
        }
        
        return false;
    }
}
