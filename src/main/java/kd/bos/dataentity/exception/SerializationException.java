/*
 * Exception that adds details of a serialization failure to its message. The caller fills a
 * SerializationExceptionData through its setters and passes it to the constructor. The constructor
 * freezes that object, so any later setter call throws IllegalAccessError. getMessage then adds
 * three localized lines: the phase, the element name and the level.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/**
* 序列化异常信息
*/
public class SerializationException extends OrmException implements Serializable {

	private static final long serialVersionUID = 4237333903782380972L;
    /**
     * Null only after the no-argument constructor; getMessage then returns the base message alone.
     */
    private SerializationExceptionData _exData;

    public SerializationException() {
    }
    
    public SerializationException(String code, String message, SerializationExceptionData data)
    {
        this(code, message, data, null);
    }

    public SerializationException(String code, String message, SerializationExceptionData data, RuntimeException inner)
    {
        super(code, message, inner);
        
        // Null data is rejected with IllegalArgumentException, so instances built with data always
        // carry details.
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }

        // Freezes the caller's own object, so the caller can no longer change it through the
        // setters afterwards.
        data.SetIsReadonly();
        _exData = data;
    }

    public final SerializationExceptionData getExceptionData()
    {
        return _exData;
    }

    public String getMessage()
    {
        String baseMessage = super.getMessage();
        // A null base message becomes empty, so the text then begins with the newline and the
        // detail lines.
        StringBuilder sb = new StringBuilder(baseMessage == null ? "" : baseMessage);
        if (_exData == null)
        {
            return sb.toString();
        }

        sb.append("\n");
        // For data with onReading true and canIgnore false, the phase line names deserialization
        // and the level line names error; each label is loaded by resource key from the SL
        // subsystem.
        sb.append(String.format(ResManager.loadKDString("时机：%s\n","014009000001660", SubSystemType.SL), _exData.getOnReading() ? ResManager.loadKDString("反序列化","014009000001661", SubSystemType.SL) : ResManager.loadKDString("序列化","014009000001662", SubSystemType.SL)));
        sb.append(String.format(ResManager.loadKDString("位置：%s\n","014009000001663", SubSystemType.SL), _exData.getElementName()));
        sb.append(String.format(ResManager.loadKDString("级别：%s\n","014009000001664", SubSystemType.SL), _exData.getCanIgnore()? ResManager.loadKDString("警告","014009000001665", SubSystemType.SL) : ResManager.loadKDString("错误","014009000001666", SubSystemType.SL)));

        return sb.toString();
    }
    
    
    public static final class SerializationExceptionData implements Serializable
    {
	private static final long serialVersionUID = 3076585368520417463L;
		private boolean _onReading;
        private boolean _canIgnore;
        private boolean _isReadonly;
        private String _elementName;

        public boolean getOnReading()
        {
            return _onReading;
        }
        public void setOnReading(boolean value)
        {
            if (_isReadonly)
            {
                throw new IllegalAccessError();
            }
            _onReading = value;
        }
        public boolean getCanIgnore()
        {
            return _canIgnore;
        }
        public void setCanIgnore(boolean value)
        {
            if (_isReadonly)
            {
                throw new IllegalAccessError();
            }
            _canIgnore = value;
        }
        public String getElementName()
        {
            return _elementName;
        }
        public void setElementName(String value)
        {
            if (_isReadonly)
            {
                throw new IllegalAccessError();
            }
            _elementName = value;
        }

        /**
         * One-way: nothing clears the flag.
         */
        public void SetIsReadonly()
        {
            _isReadonly = true;
        }
    }
}
