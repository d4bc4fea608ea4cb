package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a dimension of hyperarrays.
 * <p>
 * Dimensions should be defined in {@link HyperArrays} class (see description of this
 * class for further details).
 * <p>
 * Each dimension can have an optional superdimension. This is used when two
 * dimensions represent similar classes of objects, but one of them is a subclass of
 * another. Dimension that corresponds to super-class is assigned as a superdimension
 * to dimension that corresponds to its subclass.
 * <h4>Example</h4>
 * Suppose A and B are different subclasses of class C. If dimension X corresponds to
 * A and Y corresponds to B and C, then Y is a superdimension of X.
 *
 */

public final class Dimension implements Serializable{
    private static final long serialVersionUID=-3034467768764646182L;

    private static final String DIMENSIONS_CONTAINER_CLASS_NAME="HyperArrays";

    /**
     * Matches a number with an optional "-number" range. find() skips any text between matches, so
     * commas and spaces both work as separators: "1 2" yields the same result as "1,2".
     */
    private static Pattern RANGE_ITERATION_PATTERN=Pattern.compile("(\\d+)(?:\\s*\\-\\s*(\\d+))?");

    /**
     * Stores the defined indexes of the dimension.
     */
    public final transient int[] indexes;

    /**
     * Maps from index to its position in the indexes array.
     */
    private final transient int[] indexpositions;

    /**
     * Falls back to defaultval on null and on any parse failure, including digit runs too large
     * for int.
     */
    private static int parseInt(String s, int defaultval){
        if (s!=null){
            try{
                return Integer.parseInt(s);
            }catch(Exception ex){
                return defaultval;
            }
        }
        return defaultval;
    }

    /**
     * Works in two passes: the first counts how many indexes the matches give, and the second
     * fills an array of that size. For "0,2,5-9" the count is 1+1+5=7 and the result is
     * {0,2,5,6,7,8,9}. An empty or blank string yields an empty array, which the constructor then
     * rejects.
     */
    private static int[] parseIndexes(String str){
        str=str.trim();
        if (str.length()==0) return new int[0];
        int cnt=0;
        Matcher m=RANGE_ITERATION_PATTERN.matcher(str);
        while(m.find()){
            int from=parseInt(m.group(1),-1);
            // A start too large for int parses as -1, and the whole match is skipped.
            if (from<0) continue;
            // With no "-end" part, or an end too large for int, the match counts as the single
            // index from.
            int to=parseInt(m.group(2),from);
            cnt+=to-from+1;
        }
        int[] list=new int[cnt];
        int pos=0;
        // Rewinds the matcher so the second pass sees the same matches as the counting pass.
        m.reset();
        while(m.find()){
            int from=parseInt(m.group(1),-1);
            if (from<0) continue;
            int to=parseInt(m.group(2),from);
            for(int j=from;j<=to;j++) list[pos++]=j;
        }
        return list;
    }

    private final String packageName;

    private final String name;

    private final transient String[] indexnames;

    private final transient Map<String,Integer> positionsByNames;

    private final transient Dimension superdim;

    /**
     * Every public constructor goes through here. Indexes must be non-empty, unique and
     * non-negative, or a RuntimeException is thrown.
     */
    private Dimension(String packageName, String name, int[] indexes, String[] indexnames, Dimension superDim){
        this.packageName=packageName;
        this.name=name;
        this.indexes=indexes;
        this.indexnames=indexnames;
        // When names repeat, the later put overwrites the earlier one, so a name maps to the last
        // position that carries it.
        if (indexnames!=null){
            this.positionsByNames=new HashMap<String,Integer>();
            for(int i=0;i<indexnames.length;i++){
                positionsByNames.put(indexnames[i],i);
            }
        }else{
            this.positionsByNames=null;
        }
        this.superdim=superDim;
        if (indexes==null||indexes.length==0) throw new RuntimeException(String.format(Messages.Dimension_errorNoElements,name));
        int highest=Integer.MIN_VALUE;
        for(int i=0;i<indexes.length;i++){
            for(int j=i+1;j<indexes.length;j++){
                if (indexes[j]==indexes[i]){
                    throw new RuntimeException(String.format(Messages.Dimension_errorDuplicateElements,name,indexes[i]));
                }
            }
        }
        // Negative indexes must be rejected before indexpositions is sized, because they are used
        // as array subscripts below.
        for(int index: indexes){
            if (index<0) throw new RuntimeException(String.format(Messages.Dimension_errorNegativeIndexes, name, index));
            if (index>highest) highest=index;
        }

        // This is the reverse lookup from index value to position. Values inside the range that
        // are not indexes stay -1. For indexes {3,0,7} the array is [1,-1,-1,0,-1,-1,-1,2].
        this.indexpositions=new int[highest+1];
        Arrays.fill(indexpositions,-1);
        int cnt=0;
        for(int index: indexes){
            indexpositions[index]=cnt++;
        }
    }

    /**
     * Creates a new dimension with the given name and indexes.
     * @param packageName  Package name for the dimension, must coinside with the package name of the
     * {@link HyperArrays} class
     * @param name Name of the dimension.
     * @param indexes Indexes of the dimension (must be unique, nonempty)
     */
    public Dimension(String packageName, String name, int... indexes){
        this(packageName,name,indexes,null,null);
    }

    /**
     * Creates a new dimension with the given name and set of indexes.
     * <p>
     * Indexes must be specified using a syntax of hyphen (-) and comma (,) separated numbers
     * (whitespace is ignored), for example 0,2,5-9,15.
     * @param packageName  Package name for the dimension
     * @param name   Name of the dimension.
     * @param indexes indexes of the dimension (must contain no duplicates, nonempty)
     */
    public Dimension(String packageName, String name, String indexes){
        this(packageName,name,parseIndexes(indexes));
    }

    /**
     * Creates a new dimension with a given name and indexes.
     * @param name Name of the dimension
     * @param indexes indexes of the dimension (must be unique, nonempty)
     */
    @Deprecated
    public Dimension(String name, int... indexes){
        this(resolvePackageName(),  name, indexes,null,null);
    }

    /**
     * Creates a new dimension with the given name, indexes and indexnames.
     *
     * @param packageName  Package name for the dimension
     * @param name Name of the dimension
     * @param indexes indexes of the dimension (must be unique, nonempty)
     * @param indexnames names of the indexes of the dimension (must be unique, nonempty)
     */
    public Dimension(String packageName, String name, int[] indexes, String[] indexnames){
        this(packageName,name,indexes,indexnames,null);
    }

    /**
     * Creates a new dimension with a given name, indexes and indexnames.
     * This constructor is for automatic invocation from generated code,
     * naming of dimension is dependent on naming of {@link HyperArrays} class.
     * @param name Name of the dimension
     * @param indexes indexes of the dimension (must be unique, nonempty)
     * @param indexnames names of the indexes of the dimension (must be unique, nonempty)
     */

    public Dimension(String name, int[] indexes, String[] indexnames){
        this(resolvePackageName(),name,indexes,indexnames,null);
    }

    /**
     * Creates a new dimension with the given name, indexes and superdimension.
     * @param packageName  Package name for the dimension
     * @param name Name of the dimension
     * @param superDim Superdimension of this dimension (may be <code>null</code>)
     * @param indexes indexes of the dimension (must be all included in superdimension)
     */
    public Dimension(String packageName, String name, Dimension superDim, int... indexes){
        // The delegated constructor has already made the indexes non-empty, unique and
        // non-negative. Each one must also be an index of superDim: it has to lie inside
        // superDim's lookup array and must not map to -1 there.
        this(packageName, name, indexes,null,superDim);
        if (superDim!=null){
            for(int i: indexes){
                if (i>=superDim.indexpositions.length || superDim.indexpositions[i]<0){
                    throw new RuntimeException(String.format(Messages.Dimension_errorSubdimensionIndexOutOfBounds,name,i));
                }
            }
        }
    }

    public Dimension(String packageName, String name, Dimension superDim, String indexes){
        this(packageName,name,superDim,parseIndexes(indexes));
    }

    /**
     * Creates a new dimension with the given name, superdimension and indexes.
     * This constructor is for automatic invocation from generated code,
     * naming of dimension is dependent on naming of {@link HyperArrays} class.
     * @param name Name of the dimension
     * @param indexes indexes of the dimension (must be unique, nonempty)
     * @param superDim Superdimension of this dimension (may be <code>null</code>)
     */
    public Dimension(String name, Dimension superDim, int... indexes){
        this(resolvePackageName(),name,indexes,null,superDim);
    }

    /**
     * Returns the name of the dimension.
     * @return dimension name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the number of indices in the dimension.
     * @return number of indices
     */
    public int size(){
        return indexes.length;
    }

    /**
     * Returns the superdimension of this dimension.
     * @return superdimension
     */
    public Dimension getSuperDimension(){
        return superdim;
    }

    /**
     * Returns the position of given index.
     * @param index Index whose position we need
     * @return position of the given index in the dimension
     */
    public int getIndexPosition(int index){
        // Returns -1 for a value that is not an index but is no greater than the highest index.
        // Larger or negative values throw ArrayIndexOutOfBoundsException.
        return indexpositions[index];
    }


    /**
     *
     * Returns the name of an index that has the given value.
     * @param indexValue  Index for which name should be returned
     * @return name of the index
     */
    public String getIndexName(int indexValue){
        // Names always come from the root of the superdimension chain, and they are looked up by
        // index value.
        if (superdim!=null){
            return superdim.getIndexName(indexValue);
        }else if (indexnames==null){
            return Utilities.format(indexValue);
        }else{
            return indexnames[indexpositions[indexValue]];
        }
    }

    /**
     * Returns the name of an index that has the given position in this dimension
     * @param position  Position for which name should be returned
     * @return index name
     */
    public String getIndexNameByPosition(int position){
        if (superdim!=null){
            // Positions differ between a subdimension and its superdimension. The position is
            // therefore turned into an index value before the superdimension lookup.
            return superdim.getIndexName(indexes[position]);
        }else if (indexnames==null){
            return Utilities.format(indexes[position]);
        }else{
            return indexnames[position];
        }
    }

    /**
     * Returns the index of a given position in this dimension.
     * @param position Position for which index should be returned
     * @return index at given position
     */
    public int getIndexByPosition(int position){
        return indexes[position];
    }

    /**
     * Returns the index of a value with the given name in this dimension.
     * <p><b>Note:</b> In case of multiple indexes having a given name, index corresponding
     * to the last of them is returned. In case when there is no index with given name in
     * this dimension, -1 is returned.
     * @param name Name of the index
     * @return Index with the given name
     */
    public int getIndexByName(String name){
        if (superdim!=null){
            return superdim.getIndexByName(name);
        }else if (positionsByNames==null){
            // Without index names, the name is read as a number. A ParseException from
            // Utilities.parseInt falls back to Integer.parseInt, and any other failure returns -1.
            try{
                try{
                    return Utilities.parseInt(name);
                }catch(ParseException ex){
                    return Integer.parseInt(name);
                }
            }catch(Exception ex){
                return -1;
            }
        }else{
            Integer index=positionsByNames.get(name);
            // The map holds positions, so the position is turned back into an index value.
            if (index!=null) return indexes[index];
        }
        return -1;
    }

    /**
     * Returns the position of a value with the given name in this dimension.
     * <p><b>Note:</b> In case of multiple indexes having a given name, position corresponding
     * to the last of them is returned. In case when there is no index with given name in
     * this dimension, -1 is returned.
     * @param name Name of the index
     * @return Position with the given name
     */
    public int getIndexPositionByName(String name){
        if (superdim!=null){
            int index=superdim.getIndexByName(name);
            return index>=0 && index<indexpositions.length ? indexpositions[index] : -1;
        }else if (positionsByNames==null){
            try{
                try{
                    // An unparsable name or a value outside the lookup array lands in the outer
                    // catch and returns -1.
                    return indexpositions[Utilities.parseInt(name)];
                }catch(ParseException ex){
                    return indexpositions[Integer.parseInt(name)];
                }
            }catch(Exception ex){
                return -1;
            }
        }else{
            Integer index=positionsByNames.get(name);
            if (index!=null) return index.intValue();
        }
        return -1;
    }

    /**
     * Finds the first stack frame whose class ends in ".HyperArrays" and strips that suffix, so
     * "a.b.HyperArrays" gives "a.b". When no such frame exists the assert fires only with
     * assertions enabled; otherwise null is returned.
     */
    private static String resolvePackageName() {
        StackTraceElement[] trace=Thread.currentThread().getStackTrace();
        String suffix="."+DIMENSIONS_CONTAINER_CLASS_NAME;
        for(StackTraceElement elem: trace){
            String name=elem.getClassName();
            if (name.endsWith(suffix)){
                return name.substring(0,name.length()-suffix.length());
            }
        }
        assert false : "Could not obtain package name for dimension. Dimension should be created from "+DIMENSIONS_CONTAINER_CLASS_NAME+" class.";
        return null;
    }

    String getPackageName(){
        return packageName;
    }

    /**
     * The index arrays, names and superdimension are transient and are not written.
     * Deserialization therefore swaps in the instance held by the public static field called name
     * in packageName.HyperArrays. This restores those fields and keeps one instance per dimension.
     */
    protected Object readResolve() throws ObjectStreamException{
        String fullClassName = packageName + '.' + DIMENSIONS_CONTAINER_CLASS_NAME;
        Class cls;
        try {
            cls = Class.forName(fullClassName);
        } catch (ClassNotFoundException ex) {
           throw new RuntimeException(String.format(Messages.Dimension_errorCouldntFindClassWithDimensions, fullClassName), ex);
        }
        try {
            // The field is static, so the argument passed to get is ignored.
            return (Dimension)cls.getField(name).get(cls);
        } catch (Exception ex) {
           throw new RuntimeException(String.format(Messages.Dimension_errorCouldntAccessDimensionField, name, cls.getName()), ex);
        }
    }

}
