package app.layout;

import com.elravan.mjx.component.Prototypeable;
import com.elravan.mjx.component.Styleable;
import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.util.List;
import com.elravan.mjx.util.TypeUtil;

/**
 * AttributeSelector.java
 *
 * This selects based on attributes of the controls
 * i.e. [input.type="password"]
 */
public final class AttributeSelector extends Selector
{

    private String attrName = null;            // An attribute name
    private boolean valueIsAttribute = false;  // Whether the value is an attribute (i.e. mixed comparison)
    private int operator = -1;                 // Comparison operator
    private String operatorText = null;        // Operator String


    /**
     * An AttributeSelector accepts all stylable objects that have the attribute
     * or that have the attribute and it also matches the given value.
     *
     * @param element Element to apply the style to
     */
    public final boolean matches(Styleable element)
    {
        // With only a name, this is an existence test: the attribute must be non-null.
        if (attrName == null || selectorText == null)   // possibly only attribute name
        {
            if (attrName != null)   // tests for attribute existence
            {
                if( element.get( attrName ) != null )   // tests that attribute is non-null
                {
                    return true;
                }
            }
        }
        else if (valueIsAttribute)          // compare attribute to attribute
        {
            // 37 is the code parseOperator gives for "=", which is tested with equals. Every other
            // code is passed to TypeUtil.compare.
            if (operator == 37)
            {
                return TypeUtil.equals(element.get( attrName ), element.get( selectorText ) );
            }
            else if (operator != -1)
            {
                return TypeUtil.compare(element.get( attrName ), element.get( selectorText ), this.operator);
            }
        }
        else                                // compare attribute to literal
        {
            if (operator == 37)
            {
                return TypeUtil.equals(element.get( attrName ), selectorText );
            }
            else if (operator != -1)
            {
                return TypeUtil.compare(element.get( attrName ), selectorText, this.operator);
            }
        }

        // no match
        return false;
    }


    /**
     * Sets up the selector from its argument list:
     * name [, value [, valueIsAttribute [, operator]]]
     *
     * @param arguments   Argument list
     */
    public final void initialize(List arguments)
    {
        // [input.type="password"]
        // [width < input.type="password"]

        switch(arguments.size())
        {
        // Zero arguments, or more than four, are rejected.
        default:
            throw new CoreException("Invalid args for Attribute Selector");

        // The cases fall through on purpose: each size sets its own field and then all the fields
        // of the smaller sizes.
        case 4:
            operatorText = TypeUtil.toString( arguments.get( 3 ) );
            operator = parseOperator(operatorText);

        case 3:
            // set up value and type
            valueIsAttribute = TypeUtil.toBoolean( arguments.get( 2 ) );

        case 2:
            // set up the op and opText: a value with no operator is compared with "="
            operatorText = (operatorText != null) ? operatorText : " = ";
            operator = (operator != -1) ? operator : 37;

            // set up value expression (Either a string or the name of an attribute
            selectorText = TypeUtil.toString( arguments.get( 1 ) );

        case 1:
            // set up name of the attribute to check
            attrName = TypeUtil.toString( arguments.get( 0 ) );
        }
    }


    /**
     * Not used by this selector.
     *
     * @param element   Ignored
     */
    public final void initialize(Prototypeable element){
        // do nothing...
    }


    /**
     * Quick lookup to determine which operator to use
     *
     * @param oper Operator (string from eval)
     * @return the comparison operator code; "=" for unknown operators
     */
    private static int parseOperator(String oper)
    {
        // Matching is exact, with no trimming. Unknown text falls back to the "=" code.
        if ( oper.equals( "=" ) )
        {
            return 37;
        }
        if ( oper.equals( "!=" ) )
        {
            return 38;
        }
        if ( oper.equals( "<" ) )
        {
            return 35;
        }
        if ( oper.equals( "<=" ) )
        {
            return 36;
        }
        if ( oper.equals( ">" ) )
        {
            return 33;
        }
        if ( oper.equals( ">=" ) )
        {
            return 34;
        }

        return 37;
    }


    /**
     * @return a string representation of the selector, for instance
     * "[name = "Bob"]". This is primarily used for debugging.
     */
    public final String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append('[');
        result.append(attrName);

        if (operator != -1)
        {
            // The operator text carries its own spacing. Attribute-to-attribute values are printed
            // without quotes.
            result.append( operatorText );

            if (valueIsAttribute)   //not a literal
            {
                result.append( selectorText );
            }
            else
            {
                result.append('"');
                result.append( selectorText );
                result.append('"');
            }
        }
        result.append(']');
        return result.toString();
    }


    /**
     * @return the attribute selector priority
     */
    public final int getPriority()
    {
        // The priority is fixed and does not depend on the arguments.
        return 10;
    }


}
