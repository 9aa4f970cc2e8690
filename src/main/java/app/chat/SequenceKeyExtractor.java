/*
 * Long-key extractor whose type selects the key: a file's modification time, a JSON object's seq,
 * or a LedgerEntry payload's created_at.
 */
package app.chat;

import java.io.File;
import java.util.function.ToLongFunction;

import org.json.JSONObject;

/**
 * 序列键提取器
 */
public final class SequenceKeyExtractor implements ToLongFunction
{
	public final int type;

	public SequenceKeyExtractor(int type)
	{
		this.type = type;
	}

	@Override
	public final long applyAsLong(Object item)
	{
		switch (this.type)
		{
		// 文件修改时间
		case 0:
			return ((File)item).lastModified();

		// 序列号
		case 1:
			// optLong yields 0 when seq is absent or not numeric.
			return ((JSONObject)item).optLong("seq");

		// 创建时间
		default:
			return ((LedgerEntry)item).payload.optLong("created_at");
		}
	}
}
